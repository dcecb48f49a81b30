/*
 * Holds the views of one price card, which newInstance looks up once from the inflated item
 * layout, and gives the adapter setters to use while binding. The setters cover the hour and price
 * text, the alarm icon image and visibility, the clock marker, the colour band and the card
 * background. Each setter changes only the view it targets, so whatever a previous bind set stays
 * in place until it is overwritten.
 */
package com.lanvivik.elpreciodelaluz;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

public class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

	View rowView;
	TextView hora;
	TextView precio;
	ImageView custom_alarm;
	View prioridad;
	CardView card_view;
	LinearLayout ll_clock;

	public RecyclerItemViewHolder(View itemView, TextView hora, TextView precio, ImageView custom_alarm,LinearLayout ll_clock, View prioridad, CardView card_view) {
		super(itemView);

		this.hora = hora;
		this.precio = precio;
		this.custom_alarm = custom_alarm;
		this.ll_clock=ll_clock;
		this.prioridad = prioridad;
		this.card_view = card_view;
	}

	/**
	 * Each id must exist in the item layout with a matching view type. A missing id leaves a null
	 * field that fails in the later setter, and a wrong type throws ClassCastException here.
	 */
	public static RecyclerItemViewHolder newInstance(View itemView) {
		View prioridad = itemView.findViewById(R.id.view_prioridad);
		CardView card_view = (CardView) itemView.findViewById(R.id.card_view);
		TextView hora = (TextView) itemView.findViewById(R.id.txt_hora);
		TextView precio = (TextView) itemView.findViewById(R.id.txt_precio);
		ImageView custom_alarm = (ImageView) itemView.findViewById(R.id.custom_alarm);
		LinearLayout ll_clock = (LinearLayout) itemView.findViewById(R.id.ll_clock);
		return new RecyclerItemViewHolder(itemView, hora, precio, custom_alarm, ll_clock, prioridad, card_view);
	}

	public void setHora(String hora) {
		this.hora.setText(hora);
	}

	public void setPrecio(String precio) {
		this.precio.setText(precio);
	}

	public void setCustom_alarm(int alarm) {
		this.custom_alarm.setImageResource(alarm);
	}

	/**
	 * INVISIBLE keeps the icon's space in the layout. The adapter uses this for past hours of
	 * today and GONE for past or historic days.
	 */
	public void hideCustom_alarm() {
		this.custom_alarm.setVisibility(View.INVISIBLE);
	}

	public void showCustom_alarm() {
		this.custom_alarm.setVisibility(View.VISIBLE);
	}

	public void goneCustom_alarm() {
		this.custom_alarm.setVisibility(View.GONE);
	}

	public void hidell_clock() {
		this.ll_clock.setVisibility(View.INVISIBLE);
	}
	/**
	 * Zero hides the marker but keeps its space, and any other value, including a negative one,
	 * shows it.
	 */
	public void showll_clock(int m) {
		if(m==0) {
			this.ll_clock.setVisibility(View.INVISIBLE);
		}
		else{
			this.ll_clock.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
	 * anything else.
	 */
	public void setPrioridad(String prioridad) {
		this.prioridad.setBackgroundColor(Color.parseColor(prioridad));
	}

	/**
	 * hora must be an integer string. The current hour gets the highlight, any other the plain
	 * background.
	 */
	public void setCardBackground(String hora){
		// Compares with the device's local hour on a 0–23 scale, using the same two colours as the
		// adapter's today branch.
		Calendar c = Calendar.getInstance();
		int hora_actual = c.get(Calendar.HOUR_OF_DAY);
		if (hora_actual == Integer.valueOf(hora)) {
			this.card_view.setCardBackgroundColor(Color.parseColor("#bbdefb"));
		} else {
			this.card_view.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
		}
	}

}
