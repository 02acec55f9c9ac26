package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.db.pojo.Coupon;
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;
import com.talbevan.android.utility.profile.PopulateProfile;
import com.talbevan.android.utility.view.GenerateQRCode;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.Date;

@SuppressLint("UseValueOf")
public class ShoulderRightFidelity extends EvletoFragment{


	
	private EditText nameEdit, surnameEdit, addressEdit, capEdit, phoneEdit;
	private TextView cardReg,cardNum, points, oneTextDescr, codeCoupon, regulationText;
	private ImageView pic,picCoupon, avatar, avatarGiftZero, avatarGiftOne, avatarCoupon;
	private ProgressBar progressRegulation, progressGiftRequestZero, progressGiftRequestOne;
	private ImageLoader imageLoader;
	private Card card;
	private Gift gift;
	private Coupon coupon;
	private ScrollView regulationLyt, requestGiftLytZero, requestGiftLytOne;
	private ViewFlipper viewFlipper;
	private int displayedChild;
	private boolean regulationVis = false;

	@Override
	public void onResume() {
		cancelAllNotification();
		// Child indices: 0 phone home, 1 card summary, 2 regulation, 3 gift with address form, 4
		// gift without form, 5 coupon, 6 tablet home. Children 2 and 6 are shown again as they
		// are, without reloading.
		if(displayedChild == 1 || (displayedChild == 0 && !isTablet())){
			pageOneOrTwo();
		}
		else if (displayedChild == 0 && isTablet()) {
			// Tablets use child 6 as home, so a saved 0 is remapped here.
			displayedChild = 6;
		}
		else if(displayedChild == 3){
			pageThree();
		}else if(displayedChild == 4){
			pageFour();
		}else if(displayedChild == 5){
			pageFive();
		}
		viewFlipper.setDisplayedChild(displayedChild);
		super.onResume();
	}


	
	
	/**
	 * @return the viewFlipper
	 */
	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}




	/**
	 * @return the regulationVis
	 */
	public boolean isRegulationVis() {
		return regulationVis;
	}




	/**
	 * @param regulationVis the regulationVis to set
	 */
	public void setRegulationVis(boolean regulationVis) {
		this.regulationVis = regulationVis;
	}




	private void pageOneOrTwo() {
		if(checkAccount()){
			// Status 0 with no expiry (0) or an expiry still in the future goes to the regulation
			// page (2). Any other card shows the summary page (1).
			if(card.getStatus() == 0 && (card.getExpirationDate() == 0 || card.getExpirationDate() > new Date().getTime())){
				new GetRegulationText().execute();
				displayedChild = 2;
			}
			else{
				populateCardPage();
				displayedChild = 1;
			}
		}
		else{
			// Without an active account, the menu and action bar are reset to the fidelity home
			// before the mandatory-account dialog is shown.
			if(optionsMenu!=null){
				optionsMenu.clear();
			}
			ActionBar actionbar = ((EvletoActivity) getActivity())
					.getSupportActionBar();
			actionbar.setTitle(R.string.fidelity_program);
			actionbar.setSubtitle(null);

			if (menuInflater != null){
				menuInflater.inflate(R.menu.fidelity_home_menu, optionsMenu);
			}
			// Index 0 only exists as home on phones. Tablets use 6.
			displayedChild = (isTablet()?6:0);
			alertAccount();
		}
	}

	private void pageThree(){
		//se impostato come url 
		if(gift.getGiftImgUrl() != null && !gift.getGiftImgUrl().equalsIgnoreCase("") && gift.getGiftImgUrl().contains("http")){
			imageLoader.DisplayImage(gift.getGiftImgUrl(), avatarGiftZero);
		}
		//altrimenti e' impostato come nome file relativo
		else{
			imageLoader.DisplayImage(context.getString(R.string.appURL)+gift.getGiftImgUrl(), avatarGiftZero);
		}
	}

	private void pageFour(){
		oneTextDescr.setText(gift.getDescr());
		//se impostato come url 
		if(gift.getGiftImgUrl() != null && !gift.getGiftImgUrl().equalsIgnoreCase("") && gift.getGiftImgUrl().contains("http")){
			imageLoader.DisplayImage(gift.getGiftImgUrl(), avatarGiftOne);
		}
		//altrimenti e' impostato come nome file relativo
		else{
			imageLoader.DisplayImage(context.getString(R.string.appURL)+gift.getGiftImgUrl(), avatarGiftOne);
		}
	}


	private void pageFive(){
		codeCoupon.setText(context.getString(R.string.code)+" "+coupon.getIdCoupon());
		//se impostata come url 
		if(coupon.getCouponImgUrl() != null && !coupon.getCouponImgUrl().equalsIgnoreCase("") && coupon.getCouponImgUrl().contains("http")){
			imageLoader.DisplayImage(coupon.getCouponImgUrl(), avatarCoupon);
		}
		//altrimenti impostata come nome relativo del file
		else{
			imageLoader.DisplayImage(context.getString(R.string.appURL)+coupon.getCouponImgUrl(), avatarCoupon);
		}
		// The QR code encodes the coupon id as text, at size 300.
		picCoupon.setImageBitmap(GenerateQRCode.encode(coupon.getIdCoupon()+"", 300));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//inizializza il context e le settings
		setContextAndSettings(inflater);
		
		imageLoader=new ImageLoader(context);
	


		Bundle args = getArguments();
		// Fragment arguments take precedence over the activity intent extras. A missing index
		// defaults to 0.
		if (args == null) {
			displayedChild = getActivity().getIntent().getIntExtra("displayedChild", 0);
			card = getActivity().getIntent().getParcelableExtra("card");
			gift = getActivity().getIntent().getParcelableExtra("gift");
			coupon = getActivity().getIntent().getParcelableExtra("coupon");
		} 
		else{
			displayedChild = args.getInt("displayedChild", 0);
			card = args.getParcelable("card");
			gift = args.getParcelable("gift");
			coupon = args.getParcelable("coupon");
		}
		// A recreated fragment goes back to the page, and the items, that it showed; to the
		// regulation (2) through the card page (1), which fetches its text again.
		if (savedInstanceState != null) {
			displayedChild = savedInstanceState.getInt("displayedChild", 0);
			if (displayedChild == 2)
				displayedChild = 1;
			card = savedInstanceState.getParcelable("card");
			gift = savedInstanceState.getParcelable("gift");
			coupon = savedInstanceState.getParcelable("coupon");
		}

		// This must follow the card read above, because idProfile comes from the card. With no
		// card, idProfile keeps its previous value.
		setIdProfile();
		View view = inflater.inflate(R.layout.shoulder_right_fidelity, container, false);



		regulationText = (TextView) view.findViewById(R.id.regulationText);
		regulationText.setOnClickListener(new UnabledClickOn());
		progressRegulation = (ProgressBar) view.findViewById(R.id.progressRegulation);
		progressGiftRequestZero = (ProgressBar) view.findViewById(R.id.progressGiftRequestZero);
		progressGiftRequestOne = (ProgressBar) view.findViewById(R.id.progressGiftRequestOne);
		regulationLyt = (ScrollView) view.findViewById(R.id.regulationLyt);
		requestGiftLytZero = (ScrollView) view.findViewById(R.id.requestGiftLytZero);
		requestGiftLytOne = (ScrollView) view.findViewById(R.id.requestGiftLytOne);
		avatar = (ImageView)view.findViewById(R.id.avatar);
		avatar.setOnClickListener(new UnabledClickOn());
		pic = (ImageView)view.findViewById(R.id.pic);
		picCoupon = (ImageView)view.findViewById(R.id.picCoupon);
		avatarGiftZero = (ImageView)view.findViewById(R.id.avatarGiftZero);
		avatarGiftOne = (ImageView)view.findViewById(R.id.avatarGiftOne);

		cardReg = (TextView)view.findViewById(R.id.cardReg);
		cardReg.setOnClickListener(new ShowRegulation());
		cardNum = (TextView)view.findViewById(R.id.cardNum);
		points = (TextView)view.findViewById(R.id.points);
		oneTextDescr = (TextView)view.findViewById(R.id.oneTextDescr);
		codeCoupon = (TextView)view.findViewById(R.id.codeCoupon);
		avatarCoupon = (ImageView)view.findViewById(R.id.avatarCoupon);
		avatarCoupon.setOnClickListener(new UnabledClickOn());
		//riferimento al flipper
		viewFlipper = (ViewFlipper)view.findViewById(R.id.viewFlipper);




		nameEdit = (EditText)view.findViewById(R.id.nameEdit);
		surnameEdit = (EditText)view.findViewById(R.id.surnameEdit);
		addressEdit = (EditText)view.findViewById(R.id.addressEdit);
		capEdit = (EditText)view.findViewById(R.id.capEdit);
		phoneEdit = (EditText)view.findViewById(R.id.phoneEdit);

		addProfileDialog();

		return view;
	}

	/*
	 * Procedura per la richiesta del regalo
	 */
	private void requestGift(){
		// Gift requests use the gift's profile id, overwriting the one taken from the card. A
		// profile id of 0 skips the profile check.
		idProfile = gift.getIdProfile();
		// An incomplete profile is collected first by PopulateProfile. Otherwise the request
		// proceeds through goNext, which dispatches on the page currently displayed.
		if(idProfile != 0 && !checkProfile(idProfile)){
			//aggiunge un nuovo titolo al dialog
			alertDialog.setTitle(R.string.information);
			new PopulateProfile(this).execute();
		}
		else{
			goNext();
		}		
	}



	/*
	 * alert(id della stringa)
	 * lancia un allert box con un bottone che scompare al click
	 */
	private void alert(int text){
		// setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder .setTitle(R.string.information)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		// create an alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();				
	}

	/*
	 * alert(String text)
	 * lancia un allert box con un bottone che scompare al click
	 */
	private void alert(String text){
		// setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.information);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder .setTitle(R.string.information)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		// create an alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();				
	}


	private void sendCardRegReq(){
		// Card registration uses the idProfile set from the card in setIdProfile.
		if(idProfile != 0 && !checkProfile(idProfile)){
			//aggiunge un nuovo titolo al dialog
			alertDialog.setTitle(R.string.information);
			new PopulateProfile(this).execute();
		}
		else{
			goNext();
		}
	}

	
	



	//lancia un allert box con un bottone che scompare al click
	private void requestAccepted(int text){
		//memorizza l'attivazione della carta
		storeBoolean("cardRegistered", true);
		// setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.thanks);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		// create an alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();	
	}


	//setta la progress bar utilizzata per l'accetazione del regolamento
	public void stopRegulationProgress(){
		// The progress bar and the regulation layout are never visible together.
		progressRegulation.setVisibility(View.GONE);
		regulationLyt.setVisibility(View.VISIBLE);
	}

	//setta l'indeterminate della progress bar dell'accetazione del regolamento
	public void startRegulationProgress(){
		progressRegulation.setVisibility(View.VISIBLE);
		regulationLyt.setVisibility(View.GONE);
	}



	//lancia all'utente la richiesta di aprire un account
	private void alertAccount(){
		View promptsView = inflater.inflate(R.layout.text, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptsView);
		// aggiunge il testo non modificabile dal'utente
		TextView title = (TextView) promptsView.findViewById(R.id.text);
		title.setText(R.string.mandatoryAccountForCard);
		title.setTextSize(16);

		//aggiunge un nuovo titolo al dialog
		alertDialogBuilder.setTitle(R.string.information);
		//setta il bottone non cancellabile
		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				goToOneSettingPage(0);
				dialog.cancel();

			}
		});

		AlertDialog  alertDialog = alertDialogBuilder.create();
		alertDialog.show();	
	}

	//controlla se c'e' un account attivo
	private boolean checkAccount(){
		AccountStore dbProfile = new AccountStore(context);
		Account user = dbProfile.getProfile(0);
		dbProfile.close();		

		//l'account e' valido se esiste e ha stato di autenticazione 3
		if(user != null && user.getStatusAuth() == 3){
			return true;
		}
		else{
			return false;
		}
	}

	//gestione dell'hide/show dei punti nella fase di carta
	private void hideOrShowPoints(){
		// The menu item title is kept in step with the visibility, so the next tap performs the
		// opposite action.
		if(points.getVisibility() == View.VISIBLE){
			points.setVisibility(View.GONE);
			// optionsMenu must already be inflated with card_summary_menu, or findItem returns null.
			optionsMenu.findItem(R.id.action_show_points).setTitle(R.string.show_points);
		}
		else {
			points.setVisibility(View.VISIBLE);
			optionsMenu.findItem(R.id.action_show_points).setTitle(R.string.hide_points);
		}
	}


	@Override
	public void onStart() {	
		super.onStart();
	}


	/**
	 * The page is chosen from the new card's status and account state before the flipper is moved.
	 */
	public void onCardSelected(Card card){
		this.card = card;
		setIdProfile();
		pageOneOrTwo();
		viewFlipper.setDisplayedChild(displayedChild);
		if (isTablet()){
			menuMGR();
		}
	}




	//aggiorna la view cartsSummary
	private void populateCardPage(){

		// Pending notices are kept per card under "<idCard>notices", with "$&@" as the line
		// separator. They are shown once and then cleared by storing null.
		if(getString(card.getIdCard()+"notices", null) != null){
			alert(getString(card.getIdCard()+"notices", "").replace("$&@", "\n"));
			storeString(card.getIdCard()+"notices", null);
		}
		cardNum.setText(context.getString(R.string.n_card)+" "+card.getIdCard());
		points.setText(context.getString(R.string.your_points)+" "+card.getScore());

		//setta l'avatar della carta
		if(card.getCardImgUrl() != null && !card.getCardImgUrl().equalsIgnoreCase("") && card.getCardImgUrl().contains("http")){
			imageLoader.DisplayImage(card.getCardImgUrl(), avatar);
		}
		else {
			imageLoader.DisplayImage(context.getString(R.string.appURL)+card.getCardImgUrl(), avatar);
		}

		// The QR code encodes the card id as text, at size 300.
		pic.setImageBitmap(GenerateQRCode.encode(card.getIdCard()+"", 300));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("displayedChild", displayedChild);
		outState.putParcelable("card",card);
		outState.putParcelable("gift",gift);
		outState.putParcelable("coupon",coupon);
	}

	@Override
	public long getIdProfile() {
		return idProfile;
	}

	// set id profile. 
	public void setIdProfile() {
		if(card!=null)
			idProfile = card.getIdProfile(); 
	}

	@Override
	public LinearLayout getProfilelayout() {
		return profilelayout;
	}


	@Override
	public void setProfilelayout(LinearLayout profilelayout) {
		this.profilelayout = profilelayout;

	}


	@Override
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}



	@Override
	public void startProgress() {
		// This dispatches on the child the flipper actually shows, not on displayedChild.
		// ShowRegulation and the gift tasks change the flipper without updating that field.
		if (viewFlipper.getDisplayedChild() == 2) {
			startRegulationProgress();
		}
		else if (viewFlipper.getDisplayedChild() == 3) {
			startConfirm0Progress();
		}
		else if(viewFlipper.getDisplayedChild() == 4){
			startConfirm1Progress();
		}	
	}





	@Override
	public void stopProgress() {
		if (viewFlipper.getDisplayedChild() == 2) {
			stopRegulationProgress();
		}
		else if (viewFlipper.getDisplayedChild() == 3) {
			stopConfirm0Progress();
		}
		else if(viewFlipper.getDisplayedChild() == 4){
			stopConfirm1Progress();
		}
	}




	@Override
	public void goNext() {
		if (viewFlipper.getDisplayedChild() == 2) {
			new AcceptFidelityRegulation().execute();
		}
		else if (viewFlipper.getDisplayedChild() == 3) {
			// Only the type 0 page carries the address form. Every field must be non-empty, though
			// whitespace-only text passes.
			if(checkEdit()){
				new ConfirmGiftType0().execute();
			}
			else {
				alert(R.string.mandatory1);
				if (optionsMenu.findItem(R.id.action_gift_request) != null)
					optionsMenu.findItem(R.id.action_gift_request).setVisible(true);
			}
			
		}
		else if(viewFlipper.getDisplayedChild() == 4){
			new ConfirmGiftType1().execute();
		}		
		
	}

	
	
	
	private boolean checkEdit(){
		// The empty-string comparison is case-insensitive, which has no effect on "".
		if(!nameEdit.getText().toString().equalsIgnoreCase("") &&
				!surnameEdit.getText().toString().equalsIgnoreCase("") &&
				!addressEdit.getText().toString().equalsIgnoreCase("") &&
				!capEdit.getText().toString().equalsIgnoreCase("") &&
				!phoneEdit.getText().toString().equalsIgnoreCase("")){
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public void onGiftSelected(Gift gift, Card card) {
		this.card = card;
		// Gift type 0 uses page 3 with the address form. Any other type uses page 4.
		displayedChild = (gift.getGiftType() == 0)?3:4;
		this.gift = gift;
		if (displayedChild == 3) {
			pageThree();
		}
		else{
			pageFour();
		}
		viewFlipper.setDisplayedChild(displayedChild);
		if (isTablet()){
			menuMGR();
		}
	}


	public void onCouponSelected(Coupon coupon) {
		displayedChild = 5;
		this.coupon = coupon;
		pageFive();
		viewFlipper.setDisplayedChild(displayedChild);
		if (isTablet()){
			menuMGR();
		}
	}

	
	//setta la progress bar utilizzata per la procedura di conferma di richiesta per il regalo di tipo 0
		private void stopConfirm0Progress(){
			progressGiftRequestZero.setVisibility(View.GONE);
			requestGiftLytZero.setVisibility(View.VISIBLE);
		}

		//setta l'indeterminate della progress bar per la procedura di conferma di richiesta per il regalo di tipo 0
		private void startConfirm0Progress(){
			progressGiftRequestZero.setVisibility(View.VISIBLE);
			requestGiftLytZero.setVisibility(View.GONE);
		}
		
		//setta la progress bar utilizzata per la procedura di conferma di richiesta per il regalo di tipo 1
		private void stopConfirm1Progress(){
			progressGiftRequestOne.setVisibility(View.GONE);
			requestGiftLytOne.setVisibility(View.VISIBLE);
		}

		//setta l'indeterminate della progress bar per la procedura di conferma di richiesta per il regalo di tipo 1
		private void startConfirm1Progress(){
			progressGiftRequestOne.setVisibility(View.VISIBLE);
			requestGiftLytOne.setVisibility(View.GONE);
		}
		
		/**
		 * Any tab selection returns to the tablet home page (6) and rebuilds the menu once it exists.
		 */
		public void onClickTabListener(int selectedN) {
			displayedChild = 6;
			viewFlipper.setDisplayedChild(displayedChild);
			notifyOnResume();
		}
	
	/* (non-Javadoc)
	 * @see com.talbevan.android.utility.view.EvletoFragment#menuMGR()
	 */
	@Override
	protected void menuMGR(){
		optionsMenu.clear();
		ActionBar actionbar = ((EvletoActivity) getActivity())
				.getSupportActionBar();
		// Phones put the page name in the title, tablets in the subtitle, so the tablet title
		// stays the program name.
		if (displayedChild == 1) {
			if (!isTablet()){
				actionbar.setTitle(R.string.cardTitle);
			}
			else{
				actionbar.setSubtitle(R.string.cardTitle);
			}
			menuInflater.inflate(R.menu.card_summary_menu, optionsMenu);
		}
		else if(displayedChild == 2){
			if (!isTablet()){
				actionbar.setTitle(R.string.regulationTitle);
			}
			else{
				actionbar.setSubtitle(R.string.regulationTitle);	
			}
			// Status 1 hides the registration action, so an already registered card cannot be
			// resubmitted from this page.
			if(card.getStatus() != 1){
				menuInflater.inflate(R.menu.card_registration_menu, optionsMenu);
			}
		}
		else if(displayedChild == 3 || displayedChild == 4){
			if (!isTablet()){
				actionbar.setTitle(R.string.request_gift_title);
			}
			else{
				actionbar.setSubtitle(R.string.request_gift_title);	
			}
			menuInflater.inflate(R.menu.gift_req_menu, optionsMenu);
		}
		else if (displayedChild == 5) {
			// On phones the coupon page gets no menu items.
			if (!isTablet()){
				actionbar.setTitle(R.string.couponTitle);
			}
			else{
				actionbar.setSubtitle(R.string.couponTitle);	
				menuInflater.inflate(R.menu.fidelity_home_menu,optionsMenu);
			}
		}
		else if (displayedChild == 6) {
			actionbar.setSubtitle(null);
			menuInflater.inflate(R.menu.fidelity_home_menu, optionsMenu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_show_points) {
			hideOrShowPoints();
		}
		else if (item.getItemId() == R.id.action_card_registration){
			// Hiding the item blocks a second submission while the request runs.
			// AcceptFidelityRegulation shows it again only on result 99.
			item.setVisible(false);
			sendCardRegReq();
		}
		else if (item.getItemId() == R.id.action_gift_request){
			// Hidden while the request runs; a failed request or an incomplete form shows it again.
			item.setVisible(false);
			requestGift();
		}
		return super.onOptionsItemSelected(item);
	}

	
	/*
	 * 		classi annidate.
	 */

	//task asyncrono per la registrazione della carta
	private class AcceptFidelityRegulation extends AsyncTask<String, Void, String> {
		/**
		 * 99 means no answer was obtained. Any other value is the server's result code.
		 */
		int actionResult = 99;//esito della registrazione della carta, se la richiesta non va a buon fine resta il default 99
		@Override
		protected void onPreExecute() {
			startRegulationProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				//viene inviata la richiesta di registrazione della carta. 
				actionResult = EvletoMGR.acceptFidelityRegulation(context, card.getIdCard());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// 99 triggers the network-problem message and restores the registration action. Codes
			// not listed produce no message.
			if(actionResult == 99){
				//setta l'option bottom di registrazione visibile
				optionsMenu.findItem(R.id.action_card_registration).setVisible(true);
				//avvisa l'utente che c'e' un problema di connessione
				EvletoMGR.networkProblem();
			}
			else if (actionResult == 98) {
				EvletoMGR.toastInCenter(context, R.string.request_gift_error98);
			}
			else if (actionResult == 2) {
				EvletoMGR.toastInCenter(context, R.string.voteResult2);
			}
			else if(actionResult == 1){
				EvletoMGR.toastInCenter(context, R.string.idCardNotValid);
			}
			else if(actionResult == 4){
				EvletoMGR.toastInCenter(context, R.string.cardNotValid);
			}
			else if(actionResult == 3){
				// Result 3 is still treated as accepted and stores cardRegistered, but with the
				// other-device text.
				requestAccepted(R.string.cardActiveOnOtherDevice);
			}
			else if(actionResult == 0){
				requestAccepted(R.string.fidelityActivated);
			}

			stopRegulationProgress();
			
		}
	}


	
	//task asyncrono per la richiesta del regalo di tipo 0
		private class ConfirmGiftType0 extends AsyncTask<String, Void, String> {
			int actionResult = 99;//esito della richiesta del regalo, se la richiesta non va a buon fine resta il default 99
			@Override
			protected void onPreExecute() {
				startConfirm0Progress();
			}

			@Override
			protected String doInBackground(String... params) {
				if (!isCancelled()) {
					actionResult = EvletoMGR.sendRequestGift(context, gift.getIdGift(),
							nameEdit.getText().toString(), surnameEdit.getText().toString(),
							addressEdit.getText().toString(), capEdit.getText().toString(),
							phoneEdit.getText().toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Success marks giftGet. Phones close the screen with back, tablets flip to home
				// (6) without changing displayedChild.
				if (actionResult == 0) {
					storeBoolean("giftGet", true);
					alert(R.string.giftRequested);
					if (!isTablet()) {
						getActivity().onBackPressed();
					}
					else{
						viewFlipper.setDisplayedChild(6);	
					}
				}
				else if(card.getEmailSupport() != null && !card.getEmailSupport().equalsIgnoreCase("")){
					alert(context.getString(R.string.emailSupport)+" "+card.getEmailSupport());
				}
				else if (actionResult == 1) {
					alert(R.string.request_gift_error1);
				}
				else if (actionResult == 2) {
					alert(R.string.request_gift_error2);
				}
				else if (actionResult == 3) {
					alert(R.string.request_gift_error3);
				}
				else if (actionResult == 4) {
					alert(R.string.request_gift_error4);
				}
				else if (actionResult == 5) {
					alert(R.string.request_gift_error5);
				}
				else if (actionResult == 6) {
					alert(R.string.request_gift_error6);
				}
				else if (actionResult == 7) {
					alert(R.string.request_gift_error7);
				}
				else if (actionResult == 8) {
					alert(R.string.request_gift_error8);
				}
				else if (actionResult == 9) {
					alert(R.string.request_gift_error9);
				}
				else if (actionResult == 98 || actionResult == 99) {
					alert(R.string.request_gift_error98);
				}
				else if (actionResult == 10) {
					alert(R.string.request_gift_error10);
				}
				// A failed request can be sent again from the same page.
				if (actionResult != 0 && optionsMenu.findItem(R.id.action_gift_request) != null)
					optionsMenu.findItem(R.id.action_gift_request).setVisible(true);
				stopConfirm0Progress();
			}
		}


	//task asyncrono per la richiesta del regalo di tipo 1
	private class ConfirmGiftType1 extends AsyncTask<String, Void, String> {
		int actionResult = 99;//esito della richiesta del regalo, se la richiesta non va a buon fine resta il default 99
		@Override
		protected void onPreExecute() {
			startConfirm1Progress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				actionResult = EvletoMGR.sendRequestGift(context, gift.getIdGift(),
						null, null,null,
						null,null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Same handling as ConfirmGiftType0. This task sends no address fields, only nulls.
			if (actionResult == 0) {
				storeBoolean("giftGet", true);
				alert(R.string.giftRequested);
				if (!isTablet()) {
					getActivity().onBackPressed();
				}
				else{
					viewFlipper.setDisplayedChild(6);	
				}
			}
			else if(card.getEmailSupport() != null && !card.getEmailSupport().equalsIgnoreCase("")){
				alert(context.getString(R.string.emailSupport)+" "+card.getEmailSupport());
			}
			else if (actionResult == 1) {
				alert(R.string.request_gift_error1);
			}
			else if (actionResult == 2) {
				alert(R.string.request_gift_error2);
			}
			else if (actionResult == 3) {
				alert(R.string.request_gift_error3);
			}
			else if (actionResult == 4) {
				alert(R.string.request_gift_error4);
			}
			else if (actionResult == 5) {
				alert(R.string.request_gift_error5);
			}
			else if (actionResult == 6) {
				alert(R.string.request_gift_error6);
			}
			else if (actionResult == 7) {
				alert(R.string.request_gift_error7);
			}
			else if (actionResult == 8) {
				alert(R.string.request_gift_error8);
			}
			else if (actionResult == 9) {
				alert(R.string.request_gift_error9);
			}
			else if (actionResult == 98 || actionResult == 99) {
				alert(R.string.request_gift_error98);
			}
			else if (actionResult == 10) {
				alert(R.string.request_gift_error10);
			}
			// A failed request can be sent again from the same page.
			if (actionResult != 0 && optionsMenu.findItem(R.id.action_gift_request) != null)
				optionsMenu.findItem(R.id.action_gift_request).setVisible(true);
			stopConfirm1Progress();
		}
	}
	
	
	private class GetRegulationText extends AsyncTask<String, Void, String> {
		/**
		 * Starts empty, so a cancelled or failed fetch renders an empty regulation.
		 */
		String regText = "";
		@Override
		protected void onPreExecute() {
			startRegulationProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!isCancelled()) {
				//prende il testo del regolamento
				regText = EvletoMGR.getRegulationText(context, card.getIdCard(),settings);
			}
			return null;
		}


		@Override
		protected void onPostExecute(String result) {
			//setta il testo del regolamento
			regulationText.setText(Html.fromHtml(regText));
			stopRegulationProgress();
		}
	}
	
	

	//listener utilizzato per disabilitare i click sulle immagini
	public class UnabledClickOn implements View.OnClickListener {
		public void onClick(View v) {
		}
	}


	public class ShowRegulation implements View.OnClickListener {
		public void onClick(View v) {
			//pulisce il menu e lo setta con le opzioni corrette
			optionsMenu.clear();
			ActionBar actionbar = ((EvletoActivity) getActivity())
					.getSupportActionBar();
			actionbar.setSubtitle(null);
			// The title is cleared, then tablets set the regulation name as subtitle and keep the
			// home menu. Phones set it as title with an empty menu.
			if (isTablet()) {
				actionbar.setSubtitle(R.string.regulationTitle);
				menuInflater.inflate(R.menu.fidelity_home_menu, optionsMenu);
			}
			else{
				actionbar.setTitle(R.string.regulationTitle);
			}
			new GetRegulationText().execute();
			// The flipper moves to 2 but displayedChild is left unchanged. onResume therefore
			// restores the previous page.
			regulationVis = true;
			viewFlipper.setDisplayedChild(2);
		}
	}
	
	
	/*
	 * 		fine classi annidate
	 */

}
