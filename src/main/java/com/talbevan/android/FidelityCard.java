/*
 * Shows a loyalty screen with three tabs: a list of the user's cards, a flipper of cards with the
 * gifts the shown card can redeem, and coupons (tab tb2, shown only when the coupons_area_visible
 * resource is true). A tab click goes through tabColors, which restyles the tabs, tells the host
 * activity, and starts an AsyncTask that fetches data through EvletoMGR and fills the single
 * shared ListView. Every task replaces the shared fidelityObj, and the click listeners read their
 * items from it. Selections are passed to the host activity through listener interfaces it must
 * implement. A menu item swaps the tabs for a QR scanner; GetPresence checks each decoded code and
 * shows the result in a dialog, and a success flags the cards for reload on the next resume.
 */
package com.talbevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.client.android.BeepManager;
import com.talbevan.android.adapter.CardAdapter;
import com.talbevan.android.adapter.CouponsAdapter;
import com.talbevan.android.adapter.GiftsAdapter;
import com.talbevan.android.adapter.NoItemsAdapter;
import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.db.pojo.Coupon;
import com.talbevan.android.db.pojo.FidelityObj;
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import zxing.library.DecodeCallback;
import zxing.library.ZXingFragment;

public class FidelityCard extends EvletoFragment
{
	/**
	 * Cards shown in the flipper, assigned only by GetCardsForOwnGifts; Prev, Next and
	 * OnClickINGift index it with selectedCardIndex, so it stays null until the gifts tab has
	 * loaded once.
	 */
	private ArrayList<Card> cards;
	private ViewFlipper flipper;
	private ListView listview;
	private TextView tb0;
	private TextView tb1;
	private Button next;
	private Button prev;
	private ProgressBar bar;
	/**
	 * Spinner shown over the QR area while GetPresence runs; bar is the separate spinner for the
	 * list tasks.
	 */
	private ProgressBar progressValueQR;
	// indice della carta selezionata nel flipper
	private int selectedCardIndex = 0;
	/**
	 * Result holder shared by every task: each doInBackground replaces it, and the click listeners
	 * read cards, gifts or coupons from whichever task ran last, so list positions match only
	 * while the adapter came from that same task.
	 */
	private FidelityObj fidelityObj = new FidelityObj();
	private ImageLoader imageLoader;
	private OnCardSelectedListener cardListener;
	private OnGiftSelectedListener giftListener;
	private OnCouponSelectedListener couponListener;
	private LinearLayout qrLayout;
	private ZXingFragment scannerFragment = null;
	/**
	 * Action bar subtitle saved by openQRReader on tablets and put back by closeQRReader.
	 */
	private CharSequence titleApp;
	private BeepManager beepManager;
	private TextView tb2;
	private OnClickTabListener clickTabListener;

	public interface OnCardSelectedListener
	{
		public void onCardSelected(Card card);
	}

	public interface OnGiftSelectedListener
	{
		public void onGiftSelected(Gift gift, Card card);
	}

	public interface OnCouponSelectedListener
	{
		public void onCouponSelected(Coupon coupon);
	}

	public interface OnClickTabListener
	{
		public void onClickTabListener(int tabNumber);
	}

	/**
	 * The host activity must implement all four listener interfaces; a failed cast is rethrown
	 * with only the activity's toString as message, so the fragment cannot attach to any other
	 * host.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			cardListener = (OnCardSelectedListener) activity;
			giftListener = (OnGiftSelectedListener) activity;
			couponListener = (OnCouponSelectedListener) activity;
			clickTabListener = (OnClickTabListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString());
		}
	}

	/**
	 * A successful QR check in GetPresence sets haveToRefreshCard; here the flag is cleared before
	 * the click on tb0, which goes through TabClickListener and tabColors(0), so the card list
	 * reloads once. The notification cancel and the isInBackGround flag run on every resume.
	 */
	@Override
	public void onResume()
	{
		cancelAllNotification();
		storeBoolean("isInBackGround", true);
		if (getBoolean("haveToRefreshCard", false))
		{
			storeBoolean("haveToRefreshCard", false);
			tb0.performClick();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Runs first, before context and settings are used below and by the background tasks.
		setContextAndSettings(inflater);
		View view = inflater.inflate(R.layout.fidelity_card, container, false);
		// il flipper è il contenitore delle immagini
		flipper = (ViewFlipper) view
				.findViewById(R.id.viewFlipper);
		// la progress bar
		bar = (ProgressBar) view.findViewById(R.id.progressValue);
		// la progress bar
		progressValueQR = (ProgressBar) view.findViewById(R.id.progressValueQR);
		// il bottone per la pagina successiva
		next = (Button) view.findViewById(R.id.Button02);
		// il listener per la pagina successiva
		next.setOnClickListener(new OnClickNext());
		// il bottone per la pagina precedente
		prev = (Button) view.findViewById(R.id.Button01);
		// il listener per la pagina precedente
		prev.setOnClickListener(new OnClickPrev());
		// scarica le immagini
		imageLoader = new ImageLoader(context);
		// Stays empty until openQRReader adds the scanner layout to it on the first open.
		qrLayout = (LinearLayout) view.findViewById(R.id.qrLayout);
		// la listview
		listview = (ListView) view.findViewById(R.id.listview);
		listview.setClickable(false);
		// le text view dei tab
		tb0 = (TextView) view.findViewById(R.id.tb0);
		tb1 = (TextView) view.findViewById(R.id.tb1);
		tb2 = (TextView) view.findViewById(R.id.tb2);
		// il beepManager per la lettura del QR
		beepManager = new BeepManager(getActivity());
		beepManager.updatePrefs();
		// it depends if the coupons area is visible or not
		if (context.getResources().getBoolean(R.bool.coupons_area_visible))
		{
			tb2.setVisibility(View.VISIBLE);
		}
		else
		{
			tb2.setVisibility(View.GONE);
		}
		// per definire il comportameno del click nei tab
		tb0.setOnClickListener(new TabClickListener());
		tb1.setOnClickListener(new TabClickListener());
		// All three tabs use the same listener class, which derives the tab number from the view
		// id's resource name.
		tb2.setOnClickListener(new TabClickListener());
		// per non mostrare i pallini
		((LinearLayout) flipper.getParent()).setVisibility(View.GONE);
		// iniziano le background task (prima le carte)
		new GetCards().execute();
		return view;
	}

	/**
	 * Hides only the QR spinner; the camera view comes back through alertQRNOK's OK button, or
	 * stays hidden when alertQROK returns to the tabs.
	 */
	private void stopProgressQR()
	{
		progressValueQR.setVisibility(View.GONE);
	}

	/**
	 * Hides the camera while a decoded code is being checked, so only the spinner shows during the
	 * request.
	 */
	private void startProgressQR()
	{
		qrLayout.setVisibility(View.GONE);
		progressValueQR.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the server's success text. Its OK leaves the scanner for the cards tab: tabColors(0)
	 * reloads the card list, and the menu item title goes back to readQR, which
	 * onOptionsItemSelected reads as the closed state.
	 */
	private void alertQROK(String text)
	{
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.text, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder.setCancelable(false).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// alla confirm si resetta il tab e si va al tab
						// numero0
						tabColors(0);
						// per dispositivi tablet
						if (isTablet())
						{
							getActivity()
									.findViewById(
											R.id.shoulder_right_fidelity_fragment)
									.setVisibility(View.VISIBLE);
						}
						optionsMenu.findItem(R.id.action_qr_code_open).setTitle(
								R.string.readQR);
						qrLayout.setVisibility(View.GONE);
						((View) tb0.getParent()).setVisibility(View.VISIBLE);
						listview.setVisibility(View.VISIBLE);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Shows the failure message chosen by GetPresence; the dialog can only be left through OK,
	 * whose handler resumes scanning.
	 */
	private void alertQRNOK(int text)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setMessage(text);
		// set title
		alertDialogBuilder.setTitle(R.string.information);
		// set dialog message
		alertDialogBuilder.setCancelable(false).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// After a rejected code, scanning restarts in 200 ms and the camera view
						// comes back, because startProgressQR hid it. scannerFragment is set here, since this
						// dialog follows a decoded scan.
						scannerFragment.restartScanningIn(200);
						qrLayout.setVisibility(View.VISIBLE);
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * Overrides the base fragment's hooks; each list task calls startProgress in onPreExecute and
	 * stopProgress at its end, so the list stays hidden behind the bar while it loads.
	 */
	@Override
	public void startProgress()
	{
		listview.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopProgress()
	{
		bar.setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes openQRReader: on tablets it shows the right-hand panel again, restores the subtitle
	 * saved in titleApp and the menu items hidden for scanning, then shows the tabs and the list
	 * in place of qrLayout.
	 */
	private void closeQRReader()
	{
		if (isTablet())
		{
			getActivity().findViewById(R.id.shoulder_right_fidelity_fragment)
					.setVisibility(View.VISIBLE);
			((EvletoActivity) getActivity()).getSupportActionBar().setSubtitle(
					titleApp);
			menuHideOrShowForReadQR(true);
		}
		optionsMenu.findItem(R.id.action_qr_code_open).setTitle(R.string.readQR);
		qrLayout.setVisibility(View.GONE);
		((View) tb0.getParent()).setVisibility(View.VISIBLE);
		listview.setVisibility(View.VISIBLE);
	}

	private void openQRReader()
	{
		// The scanner is inflated and its callback attached only on the first open, while qrLayout
		// is still empty. Later opens reuse scannerFragment and the same callback, and restart its scanning,
		// which stops at each decoded code. scannerFragment stays null until then.
		if (qrLayout.getChildCount() == 0)
		{
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewQr = inflater.inflate(R.layout.scanner, null);
			qrLayout.addView(viewQr);
			scannerFragment = (ZXingFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.scanner);
			scannerFragment.setDecodeCallback(new DecodeCallback()
			{
				@Override
				public void handleBarcode(com.google.zxing.Result result,
						Bitmap barcode, float scaleFactor)
				{
					beepManager.playBeepSoundAndVibrate();
					new GetPresence(result.getText()).execute();
				}
			});
		}
		else
			scannerFragment.restartScanningIn(0);
		// On tablets the right-hand panel and the points, registration and gift request menu items
		// are hidden, and the current subtitle is kept in titleApp for closeQRReader.
		if (isTablet())
		{
			getActivity().findViewById(R.id.shoulder_right_fidelity_fragment)
					.setVisibility(View.GONE);
			menuHideOrShowForReadQR(false);
			// store the last title app
			titleApp = ((EvletoActivity) getActivity()).getSupportActionBar()
					.getSubtitle();
			((EvletoActivity) getActivity()).getSupportActionBar().setSubtitle(
					null);
		}
		// The item title doubles as the toggle state: onOptionsItemSelected opens the reader only
		// while the title equals readQR.
		optionsMenu.findItem(R.id.action_qr_code_open).setTitle(
				R.string.closeReadQR);
		qrLayout.setVisibility(View.VISIBLE);
		((View) tb0.getParent()).setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
	}

	/**
	 * Each item is checked for null because the menu may not contain it; only the items present
	 * are shown or hidden.
	 */
	private void menuHideOrShowForReadQR(boolean visible)
	{
		if (optionsMenu.findItem(R.id.action_show_points) != null)
			optionsMenu.findItem(R.id.action_show_points).setVisible(visible);
		if (optionsMenu.findItem(R.id.action_card_registration) != null)
			optionsMenu.findItem(R.id.action_card_registration).setVisible(visible);
		if (optionsMenu.findItem(R.id.action_gift_request) != null)
			optionsMenu.findItem(R.id.action_gift_request).setVisible(visible);
	}

	/**
	 * Switches to tab selectedN. The host activity is told first, the selected tab gets the filled
	 * background and white text, and the other two get the principal colour. The list is hidden
	 * until the tab's task fills it: 0 starts GetCards, 1 starts GetCardsForOwnGifts with the
	 * flipper dots shown, and any other value, including 2, starts GetCoupons.
	 */
	private void tabColors(int selectedN)
	{
		// on click tab listener
		clickTabListener.onClickTabListener(selectedN);
		EvletoMGR.disconnect();
		if (selectedN == 0)
		{
			listview.setVisibility(View.GONE);
			tb0.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
			tb0.setTextColor(getResources().getColor(android.R.color.white));
			tb1.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
			tb1.setTextColor(getResources().getColor(R.color.principal));
			tb2.setBackgroundResource(android.R.color.transparent);
			tb2.setTextColor(getResources().getColor(R.color.principal));
			// per non mostrare i pallini
			((LinearLayout) flipper.getParent()).setVisibility(View.GONE);
			new GetCards().execute();
		}
		else if (selectedN == 1)
		{
			listview.setVisibility(View.GONE);
			tb0.setBackgroundResource(android.R.color.transparent);
			tb0.setTextColor(getResources().getColor(R.color.principal));
			tb1.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
			tb1.setTextColor(getResources().getColor(android.R.color.white));
			tb2.setBackgroundResource(android.R.color.transparent);
			tb2.setTextColor(getResources().getColor(R.color.principal));
			// per mostrare i pallini
			((LinearLayout) flipper.getParent()).setVisibility(View.VISIBLE);
			new GetCardsForOwnGifts().execute();
		}
		else
		{
			// tb2 selected
			listview.setVisibility(View.GONE);
			tb0.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
			tb0.setTextColor(getResources().getColor(R.color.principal));
			tb1.setBackgroundResource(android.R.color.transparent);
			tb1.setTextColor(getResources().getColor(R.color.principal));
			tb2.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
			tb2.setTextColor(getResources().getColor(android.R.color.white));
			// per non mostrare i pallini
			((LinearLayout) flipper.getParent()).setVisibility(View.GONE);
			new GetCoupons().execute();
		}
	}

	/**
	 * Information dialog whose one OK button only closes it; used when a gift costs more points
	 * than the selected card has.
	 */
	private void alert(int text)
	{
		// il dialog per l'alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setMessage(text);
		// set title
		alertDialogBuilder.setTitle(R.string.information);
		// set dialog message
		alertDialogBuilder.setCancelable(false).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * Loads the user's cards and lists them; a tap hands the card to the activity through
	 * OnClickINCard. With no cards, one no_cards message row is shown and taps on it do nothing.
	 */
	private class GetCards extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Spacing is reset because GetGiftList may have left a divider and padding of 10 on
			// the shared list.
			listview.setDividerHeight(0);
			listview.setPadding(0, 0, 0, 0);
			startProgress();
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!isCancelled())
			{
				fidelityObj = EvletoMGR.getFidelityCards(context, settings);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// se lo trova
			if (fidelityObj.getCards().size() > 0)
			{
				CardAdapter adapter = new CardAdapter(context,
						R.layout.home_old, fidelityObj.getCards());
				listview.setOnItemClickListener(new OnClickINCard());
				listview.setAdapter(adapter);
			}
			else
			{
				ArrayList<String> msgs = new ArrayList<String>();
				msgs.add(context.getString(R.string.no_cards));
				NoItemsAdapter adapter = new NoItemsAdapter(context,
						R.layout.home_old, msgs);
				listview.setOnItemClickListener(new RemOnClickINList());
				listview.setAdapter(adapter);
			}
			stopProgress();
		}
	}

	/**
	 * Loads the cards into the flipper for the gifts tab, then chains GetGiftList for the selected
	 * card. When cards are found, stopProgress is not called here, so the bar stays until
	 * GetGiftList finishes.
	 */
	private class GetCardsForOwnGifts extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			listview.setDividerHeight(0);
			listview.setPadding(0, 0, 0, 0);
			startProgress();
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!isCancelled())
			{
				fidelityObj = EvletoMGR.getFidelityCards(context, settings);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// se lo trova
			if (fidelityObj.getCards().size() > 0)
			{
				// An image URL containing "http" is used as is. Any other value is appended to the
				// appURL string. The images of an earlier load are replaced, and the selected card
				// stays shown while it is still in the list.
				cards = fidelityObj.getCards();
				flipper.removeAllViews();
				// Keeps the earlier selection while it still exists; for example, index 2 after a
				// reload that returns two cards falls back to 0.
				if (selectedCardIndex >= cards.size())
					selectedCardIndex = 0;
				for (Card card : cards)
				{
					View view = inflater.inflate(R.layout.image_item, null);
					ImageView pic = (ImageView) view.findViewById(R.id.avatar);
					if (card.getCardImgUrl() != null
							&& !card.getCardImgUrl().equalsIgnoreCase("")
							&& card.getCardImgUrl().contains("http"))
					{
						// service absolute path
						imageLoader.DisplayImage(card.getCardImgUrl(), pic);
					}
					else
					{
						// service relative path
						imageLoader.DisplayImage(
								context.getString(R.string.appURL)
										+ card.getCardImgUrl(), pic);
					}
					// viene aggiunta l'immagine al flipper
					flipper.addView(view);
				}
				flipper.setDisplayedChild(selectedCardIndex);
				next.setVisibility(View.VISIBLE);
				prev.setVisibility(View.VISIBLE);
				// per nascondere i punti quando c'e solo una carta
				if (cards.size() == 1)
					((LinearLayout) flipper.getParent()).setVisibility(View.GONE);
				// chiama l'asynch task per avere la lista dei premi
				new GetGiftList(cards.get(selectedCardIndex)).execute("");
			}
			else
			{
				// nascondo i punti in basso
				((LinearLayout) flipper.getParent()).setVisibility(View.GONE);
				ArrayList<String> msgs = new ArrayList<String>();
				msgs.add(context.getString(R.string.no_cards));
				NoItemsAdapter adapter = new NoItemsAdapter(context,
						R.layout.home_old, msgs);
				listview.setOnItemClickListener(new RemOnClickINList());
				listview.setAdapter(adapter);
				// il bottone per la pagina successiva
				next.setVisibility(View.INVISIBLE);
				// il bottone per la pagina precedente
				prev.setVisibility(View.INVISIBLE);
				stopProgress();
			}
		}
	}

	private class GetCoupons extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			listview.setDividerHeight(0);
			listview.setPadding(0, 0, 0, 0);
			startProgress();
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!isCancelled())
			{
				fidelityObj = EvletoMGR.getCoupons(context);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// se lo trova
			if (fidelityObj.getCoupons().size() > 0)
			{
				CouponsAdapter adapter = new CouponsAdapter(context,
						R.layout.home_old, fidelityObj.getCoupons());
				listview.setOnItemClickListener(new OnClickINCoupon());
				listview.setAdapter(adapter);
			}
			else
			{
				ArrayList<String> msgs = new ArrayList<String>();
				msgs.add(context.getString(R.string.no_coupons));
				NoItemsAdapter adapter = new NoItemsAdapter(context,
						R.layout.home_old, msgs);
				listview.setOnItemClickListener(new RemOnClickINList());
				listview.setAdapter(adapter);
			}
			stopProgress();
		}
	}

	/**
	 * Fetches the gifts of one card and lists them cheapest first, passing the card's score to
	 * GiftsAdapter. Started by GetCardsForOwnGifts and by the Prev and Next buttons.
	 */
	private class GetGiftList extends AsyncTask<String, Void, String>
	{
		// la carta di cui si cercano i premi
		private Card card;
		// il costruttore
	
		public GetGiftList(Card card)
		{
			this.card = card;
		}

		@Override
		protected void onPreExecute()
		{
			startProgress();
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!isCancelled())
			{
				// The returned object replaces fidelityObj; OnClickINGift later reads both its
				// gifts and its cards, the latter at selectedCardIndex.
				fidelityObj = EvletoMGR.getGiftList(context, card.getIdCard(),
						fidelityObj);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// se lo trova
			if (fidelityObj.getGifts().size() > 0)
			{
				// Gift rows use a divider and padding of 10; the empty branch and the other tasks
				// set both back to 0.
				listview.setDividerHeight(1);
				listview.setPadding(10, 10, 10, 10);
				// orders the gifts by points (cheapest points first)
				Collections.sort(fidelityObj.getGifts(), new PointsComparator());
				GiftsAdapter adapter = new GiftsAdapter(context,
						R.layout.home_old, fidelityObj.getGifts(),
						card.getScore());
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new OnClickINGift());
			}
			else
			{
				listview.setDividerHeight(0);
				listview.setPadding(0, 0, 0, 0);
				ArrayList<String> msgs = new ArrayList<String>();
				msgs.add(context.getString(R.string.no_gift));
				NoItemsAdapter adapter = new NoItemsAdapter(context,
						R.layout.home_old, msgs);
				listview.setOnItemClickListener(new RemOnClickINList());
				listview.setAdapter(adapter);
			}
			stopProgress();
		}
	}

	/**
	 * Sends the scanned QR text to EvletoMGR.getPresence and shows the outcome. Code 0 is success;
	 * codes 1, 3, 4, 5 and 6 each show their own message; any other code, such as 2 or a negative
	 * value, shows getPresenceNok.
	 */
	private class GetPresence extends AsyncTask<String, Void, String>
	{
		// il codice QR letto
		private String idQRCode;
		private int actionResult;

		// il costruttore
		public GetPresence(String idQRCode)
		{
			this.idQRCode = idQRCode;
		}

		@Override
		protected void onPreExecute()
		{
			startProgressQR();
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!isCancelled())
			{
				actionResult = EvletoMGR.getPresence(context, idQRCode, settings);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (actionResult == 0)
			{
				// responseText is read for the dialog and then cleared, so a later success cannot
				// show an old text; haveToRefreshCard makes the next onResume reload the card
				// list.
				alertQROK(EvletoMGR.getString("responseText", "", settings));
				EvletoMGR.storeString("responseText", "", settings);
				EvletoMGR.storeBoolean("haveToRefreshCard", true, settings);
			}
			else if (actionResult == 1)
			{
				alertQRNOK(R.string.getPresence1);
			}
			else if (actionResult == 3)
			{
				alertQRNOK(R.string.getPresence3);
			}
			else if (actionResult == 4)
			{
				alertQRNOK(R.string.getPresence4);
			}
			else if (actionResult == 5)
			{
				alertQRNOK(R.string.getPresence5);
			}
			else if (actionResult == 6)
			{
				alertQRNOK(R.string.getPresence6);
			}
			else
			{
				alertQRNOK(R.string.getPresenceNok);
			}
			stopProgressQR();
		}
	}

	/**
	 * Click listener that does nothing, set on the single message row shown for an empty list so
	 * that taps on it are ignored.
	 */
	public class RemOnClickINList implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
		}
	}

	/**
	 * Goes back unless isInCompilingProfileInShoulderRight returns true, the same guard used by
	 * the tabs, card taps and the options menu.
	 */
	public class OnClickBack implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!isInCompilingProfileInShoulderRight())
				getActivity().onBackPressed();
		}
	}

	/**
	 * position indexes fidelityObj.getCards(), the list the CardAdapter was built from in
	 * GetCards. On tablets the visible rows lose their highlight and the tapped row gets the cell
	 * background.
	 */
	public class OnClickINCard implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			if (!isInCompilingProfileInShoulderRight())
			{
				if (isTablet())
				{
					for (int i = 0; (listview.getChildCount() - 1) > i; i++)
					{
						// viene disattivato il background
						if (listview.getChildAt(i) != null)
							listview.getChildAt(i).setBackgroundResource(
									android.R.color.transparent);
					}
					view.setBackgroundResource(R.drawable.cell);
				}
				// passa al fragment la carta selezionata
				cardListener.onCardSelected(fidelityObj.getCards().get(position));
			}
		}
	}

	/**
	 * position is applied to fidelityObj.getGifts(), the list GetGiftList sorted and handed to
	 * GiftsAdapter. A gift costing 300 points with a card score of 250 shows the nopoints alert; a
	 * score of 300 is enough, because the check uses <=.
	 */
	public class OnClickINGift implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// only if the selected gift is affordable with the selected card
			if (fidelityObj.getGifts().get(position).getPoints() <= fidelityObj
					.getCards().get(selectedCardIndex).getScore())
			{
				if (isTablet())
				{
					for (int i = 0; (listview.getChildCount() - 1) > i; i++)
					{
						// viene disattivato il background
						if (listview.getChildAt(i) != null)
							listview.getChildAt(i).setBackgroundResource(
									android.R.color.transparent);
					}
					view.setBackgroundResource(R.drawable.cell);
					LinearLayout item = (LinearLayout) view
							.findViewById(R.id.item);
					item.setPadding(10, 10, 10, 10);
				}
				// passa al fragment il gift selezionato
				giftListener.onGiftSelected(fidelityObj.getGifts().get(position),
						cards.get(selectedCardIndex));
			}
			// if the selected gift cannot be purchased the error is shown
			else
			{
				alert(R.string.nopoints);
			}
		}
	}

	/**
	 * position indexes fidelityObj.getCoupons() from the last GetCoupons run; tablets highlight
	 * the tapped row as OnClickINCard does.
	 */
	public class OnClickINCoupon implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			if (isTablet())
			{
				for (int i = 0; (listview.getChildCount() - 1) > i; i++)
				{
					// viene disattivato il background
					if (listview.getChildAt(i) != null)
						listview.getChildAt(i).setBackgroundResource(
								android.R.color.transparent);
				}
				view.setBackgroundResource(R.drawable.cell);
			}
			// passa al fragment il coupon selezionato
			couponListener.onCouponSelected(fidelityObj.getCoupons().get(
					position));
		}
	}

	public class OnClickPrev implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			flipper.showPrevious();
			// The index wraps the same way the flipper does. With 3 cards, Prev on 0 selects 2,
			// and Next on 2 selects 0. The index must stay in step with the shown image, because
			// gifts are fetched for cards.get(selectedCardIndex).
			if (selectedCardIndex == 0)
				selectedCardIndex = cards.size() - 1;
			else
				selectedCardIndex--;
			// RECUPERO LISTA PREMI
			clickTabListener.onClickTabListener(1);
			new GetGiftList(cards.get(selectedCardIndex)).execute("");
		}
	}

	/**
	 * Moves one card forward with the same wrap as OnClickPrev. The activity is told about tab 1
	 * directly rather than through tabColors, so only the gifts are fetched again, not the cards.
	 */
	public class OnClickNext implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			flipper.showNext();
			if (selectedCardIndex == (cards.size() - 1))
				selectedCardIndex = 0;
			else
				selectedCardIndex++;
			// RECUPERO LISTA PREMI
			clickTabListener.onClickTabListener(1);
			new GetGiftList(cards.get(selectedCardIndex)).execute("");
		}
	}

	/**
	 * The tab number comes from the view's resource entry name. For id tb1 the name ends in
	 * "/tb1", the part after "/" is "tb1", removing "tb" leaves "1", and tabColors(1) runs. Tab
	 * views must therefore be named tb followed by a digit.
	 */
	public class TabClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!isInCompilingProfileInShoulderRight())
				tabColors(Integer.parseInt(context.getResources()
						.getResourceName(v.getId()).split("/")[1]
						.replace("tb", "")));
		}
	}

	/**
	 * Sorts ascending by points without subtraction: 50 against 120 gives -1, so the 50-point gift
	 * comes first; equal points give 0.
	 */
	public class PointsComparator implements Comparator<Gift>
	{
		@Override
		public int compare(Gift o1, Gift o2)
		{
			return o1.getPoints() > o2.getPoints() ? 1
					: (o1.getPoints() < o2.getPoints() ? -1 : 0);
		}
	}

	/**
	 * Public entry points to reload the card list, or the flipper with its gifts, without
	 * restyling the tabs or notifying the activity.
	 */
	public void refreshCard()
	{
		new GetCards().execute();
	}

	public void refreshCardForGift()
	{
		new GetCardsForOwnGifts().execute();
	}

	/**
	 * Rebuilds the options menu from fidelity_home_menu and sets the action bar title; inflating
	 * again sets each item, including the QR toggle, back to the title defined in that menu.
	 */
	@Override
	protected void menuMGR()
	{
		optionsMenu.clear();
		// the title of the activity
		ActionBar actionbar = ((EvletoActivity) getActivity()).getSupportActionBar();
		actionbar.setTitle(R.string.fidelity_program);
		// updating the menu bar
		menuInflater.inflate(R.menu.fidelity_home_menu, optionsMenu);
	}

	/**
	 * Handles only the QR item, whose current title decides between opening and closing the
	 * reader. The super call runs for every item, and nothing is handled here while
	 * isInCompilingProfileInShoulderRight is true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!isInCompilingProfileInShoulderRight())
		{
			switch (item.getItemId())
			{
				case R.id.action_qr_code_open:
					if (item.getTitle().toString()
							.equalsIgnoreCase(context.getString(R.string.readQR)))
					{
						openQRReader();
					}
					else
					{
						closeQRReader();
					}
				default:
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
