/*
 * Shows an hourly list of electricity prices and lets the user set or clear an alarm for a single
 * hour. onCreateViewHolder inflates each card through RecyclerItemViewHolder.newInstance.
 * onBindViewHolder then fills the card from the shared values list: the hour label, a colour band
 * relative to the average price, the current-hour highlight and alarm icon according to the day
 * flags, and the shortened price. Tapping the alarm icon either cancels the AlarmManager broadcast
 * registered under the element's id, or opens a dialog and schedules one for that hour. The click
 * handlers change the same Elementos objects that later binds read, so each element's alarm value
 * decides which icon it shows.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	List<Elementos> values;
	Context mContext;
	/**
	 * Average price that each row's price is compared against to pick its colour band.
	 */
	double media = 0;
	/**
	 * The bind checks historico or ayer first, then hoy, then manana, so if several are true the
	 * earliest check wins. If none is true, the alarm icon is left as it was.
	 */
	boolean ayer = false, hoy = false, manana = false;
	/**
	 * The cheap and expensive values are compared with the adapter position, not with the hour
	 * value. tarifa is the value written into an element's alarm when one is set, and a row shows
	 * the set-alarm icon when its element's alarm equals it.
	 */
	int hora_barata_adapter=0, hora_cara_adapter = 0, tarifa = 0;
	boolean historico = false;
	Utils utils;

	public RecyclerAdapter(Context context, List<Elementos> values, double media, int hora_barata, int hora_cara, boolean ayer, boolean hoy, boolean manana, int tarifa, boolean historico) {
		utils = new Utils();
		this.mContext = context;
		this.values = values;
		this.media = media;
		this.ayer = ayer;
		this.hoy = hoy;
		this.manana = manana;
		this.hora_barata_adapter = hora_barata;
		this.hora_cara_adapter = hora_cara;
		this.tarifa = tarifa;
		this.historico = historico;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return RecyclerItemViewHolder.newInstance(
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		RecyclerItemViewHolder holder2 = (RecyclerItemViewHolder) holder;
		// getHora is a string, so a non-numeric value throws NumberFormatException here.
		int hora_item = Integer.valueOf(values.get(position).getHora());      //Obtenemos el valor de cada hora
		int hora_barata = hora_barata_adapter, hora_cara = hora_cara_adapter;

		//Paso 4. Indicamos cuál ha sido la hora más barata y la más cara
		holder2.hidell_clock();
		// Holders are recycled, so the marker is reset to invisible first. It is then shown only
		// for the cheapest or the most expensive index, which matches the hour only if values
		// starts at hour 0 in order.
		if (hora_barata == position)
		{
			holder2.ll_clock.setVisibility(View.VISIBLE);
		}
		if (hora_cara == position)
		{
			holder2.ll_clock.setVisibility(View.VISIBLE);
		}


		//Paso 5. Definimos la hora del menú indicando con 0 delante si es pertinente. (Ejemplo 07h 22h…)
		if (hora_item < 10) {
			holder2.setHora("0" + hora_item+" h");
		} else {
			holder2.setHora(hora_item + " h");
		}


		//Paso 7. Definimos la prioridad de las horas comparando con la media
		double media_mas = media + 0.003;
		// The band is ±0.003 around the average. With media 0.120, a price above 0.123 is red, one
		// below 0.117 is green, and anything from 0.117 to 0.123 is yellow.
		double media_menos = media - 0.003;
		double precio_recogido = Double.parseDouble(values.get(position).getPrecio());
		if (precio_recogido > media_mas) {
			holder2.setPrioridad("#f44336");
		} else if (precio_recogido < media_menos) {
			holder2.setPrioridad("#8bc34a");
		} else {
			holder2.setPrioridad("#ffeb3b");
		}

		//Paso 7. Obtenemos el momento en el que estamos y marcamos la tarjeta de la hora en la que nos encontramos.

		if (historico || ayer) {
			// GONE removes the icon from the layout, so past or historic days offer no alarm at
			// all.
			holder2.goneCustom_alarm();
		} else if (hoy) {
			Calendar cal = Calendar.getInstance();
			// Uses the device clock in its default time zone, on a 0–23 scale.
			int hora_actual = cal.get(Calendar.HOUR_OF_DAY);
			if (hora_actual == Integer.valueOf(values.get(position).getHora())) {
				holder2.card_view.setCardBackgroundColor(Color.parseColor("#bbdefb"));
			} else {
				holder2.card_view.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			// Only hours later than the current one can take an alarm. The current hour and
			// earlier hours have their icon set to INVISIBLE.
			if (Integer.valueOf(values.get(position).getHora()) > hora_actual) {
				//Si la hora aún no ha pasado permitimos programar.
				if (values.get(position).getAlarma() == tarifa) {
					holder2.setCustom_alarm(R.drawable.ic_clock);
				} else {
					holder2.showCustom_alarm();
				}

			} else {
				holder2.hideCustom_alarm();
			}
		} else if (manana) {
			// For tomorrow every hour can be scheduled, so there is no comparison with the current
			// time.
			if (values.get(position).getAlarma() == tarifa) {
				holder2.setCustom_alarm(R.drawable.ic_clock);
			} else {
				holder2.showCustom_alarm();
			}
		}

		// A new listener is set on each bind. It keeps the position and holder from that bind.
		holder2.custom_alarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent alarmReceiverIntent = new Intent(mContext, CustomAlarmReceiver.class);
				Log.d("ALARMA", "Valor al pulsar: " + values.get(position).getAlarma());
				// A positive alarm value means an alarm was recorded. FLAG_NO_CREATE only looks up
				// an existing broadcast with the element's id as its request code and does not
				// create one. The icon, the stored value and the scheduled alarm are cleared only
				// when that lookup finds one.
				if (values.get(position).getAlarma() > 0) {
					Log.d("ALARMA", "Valor del ID: " + values.get(position).getId());
					boolean alarmOn = (PendingIntent.getBroadcast(mContext, values.get(position).getId(), alarmReceiverIntent, PendingIntent.FLAG_NO_CREATE) != null);
					if (alarmOn) {
						holder2.setCustom_alarm(R.drawable.ic_clock_off);
						values.get(position).setAlarma(0);
						utils.removeCustomAlarm(mContext, values.get(position).getId());

						//Quitarla del alarmaManager
						Intent intent = new Intent(mContext, CustomAlarmReceiver.class);
						// Built with the same receiver class and request code as the scheduled
						// one, so it matches the pending alarm and cancel removes it. Extras play
						// no part in that match.
						PendingIntent sender = PendingIntent.getBroadcast(mContext, values.get(position).getId(), intent, 0);
						AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
						am.cancel(sender);
					}
				} else {

					// When no alarm is recorded, a dialog that cannot be dismissed by tapping
					// outside asks for text. OK records and schedules the alarm, and Cancel just
					// closes the dialog.
					LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mContext);
					View mView = layoutInflaterAndroid.inflate(R.layout.dialog, null);
					AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(mContext);
					alertDialogBuilderUserInput.setView(mView);

					final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.edittext);
					alertDialogBuilderUserInput
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogBox, int id) {
											holder2.setCustom_alarm(R.drawable.ic_clock);
											// Storing tarifa makes later binds of this row show
											// the set-alarm icon.
											values.get(position).setAlarma(tarifa);
											utils.setCustomAlarm(mContext, values.get(position).getId(), tarifa, userInputDialogEditText.getText().toString());

											Intent mIntent = new Intent(mContext, CustomAlarmReceiver.class);
											mIntent.putExtra("precio", values.get(position).getPrecio());
											Log.d("LISTADAPTER", "Precio: " + values.get(position).getPrecio());
											mIntent.putExtra("id", values.get(position).getId());
											Calendar calendar = Calendar.getInstance();
											calendar.setTimeInMillis(System.currentTimeMillis());
											SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

											// The calendar is first set to today at the row's
											// hour. It is then replaced by parsing getDia plus the
											// hour as yyyyMMdd HH:mm:ss. If that parse fails,
											// today at that hour is kept.
											calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values.get(position).getHora()));
											calendar.set(Calendar.MINUTE, 0);
											calendar.set(Calendar.SECOND, 0);
											calendar.set(Calendar.MILLISECOND, 0);
											try {
												calendar.setTime(sdf.parse(values.get(position).getDia() + " " + values.get(position).getHora() + ":00:00"));
											} catch (ParseException e) {
												Log.e("ERRORPARSE", "Error parse: " + e.toString());
											}
											// The element id is the request code, the same one the
											// cancel path looks up. FLAG_UPDATE_CURRENT reuses any
											// existing PendingIntent for that id and replaces its
											// extras.
											PendingIntent pi = PendingIntent.getBroadcast(mContext, values.get(position).getId(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
											AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

											// RTC_WAKEUP fires at wall-clock time and wakes the
											// device. On newer platform versions set may deliver
											// the alarm inexactly.
											am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
											Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + calendar.getTime() + " con ID: " + values.get(position).getId());

										}
									})

							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogBox, int id) {
											dialogBox.cancel();
										}
									});
					AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
					alertDialogAndroid.show();
				}
			}
		});


		//Paso 9. Establecemos el precio recortado a sus 7 primeros caracteres
		if (!values.get(position).getPrecio().equals("0")) {
			// Keeps the first seven characters: "0.123456789" becomes "0.12345". A price shorter
			// than seven characters throws StringIndexOutOfBoundsException. For "0" setPrecio is
			// not called, so the view keeps its previous text.
			holder2.setPrecio(values.get(position).getPrecio().substring(0, 7));
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return values == null ? 0 : values.size();
	}

}
