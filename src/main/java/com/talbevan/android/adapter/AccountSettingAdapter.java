package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Setting;

import java.util.List;

/**
 * Adapter per la visualizzazione delle Setting di Account Utente
 *
 */
public class AccountSettingAdapter extends ArrayAdapter<Setting> {

	private List<Setting> homeItems;
	/**
	 * Field initializers run after super(), so getContext() here returns the context given to the
	 * constructor.
	 */
	private Context context = getContext();
	private boolean firstTime;
	private int settingToShow;
	
	public AccountSettingAdapter(Context context, int textViewResourceId, List<Setting> items, boolean firstTime, int settingToShow) {
		super(context, textViewResourceId, items);
		homeItems = items;
		this.firstTime = firstTime;
		this.settingToShow = settingToShow;
	}
	
	/**
	 * This applies only to rows drawn after the call. Rows already on screen keep their arrow
	 * until redrawn.
	 */
	public void setSettingToShow(int settingToShow){
	  this.settingToShow = settingToShow;
	}
	
	/**
	 * Questo metodo fa un override della View e setta/recupera le relative View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.setting_item, null);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.avatar);
		ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
		icon.setImageResource(homeItems.get(position).getIdImage());
		TextView itemName = (TextView) v.findViewById(R.id.name);
		itemName.setText(homeItems.get(position).getAccountSettingName());
		
		//Su tablet la freccia è nascosta
		if(context.getResources().getBoolean(R.bool.isTablet))
			arrow.setVisibility(View.INVISIBLE);
			
		//Mostro la freccia sulla voce da mostrare se è la prima volta che entro nel fragment dei settaggi
		if(context.getResources().getBoolean(R.bool.isTablet) && firstTime && position == settingToShow)
			arrow.setVisibility(View.VISIBLE);

		return v;
	}
}
