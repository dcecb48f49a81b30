/*
 * Builds one item_alarm row per hourly price for a ListView-style adapter. getView writes the
 * zero-padded hour and the price, and colours the priority strip red, yellow or green by comparing
 * the price with media ± 0.003. It decides whether the alarm icon shows from the ayer, hoy, manana
 * and historico flags and the device clock. Tapping the icon cancels the AlarmManager broadcast
 * keyed by the item's id, or opens a dialog that schedules one for the item's day and hour and
 * records the tariff on the item. Rows priced "0" are hidden but keep their space.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ListAdapter extends ArrayAdapter<Elementos> {

   /**
    * Average price at the centre of the colour bands.
    */
   double media = 0;
   boolean ayer = false;
   boolean hoy = false;
   boolean manana = false;
   int hora_barata_adapter = 0;
   int hora_cara_adapter = 0;
   /**
    * Written into an item's alarm field when it is armed, and compared with that field to tell
    * whether the row already has an alarm under this tariff.
    */
   int tarifa = 0;
   boolean historico = false;

   Context mContext;
   List<Elementos> values;

   Utils utils = new Utils();

   public ListAdapter(Context context, List<Elementos> values, double media, int hora_barata_adapter, int hora_cara_adapter, boolean ayer, boolean hoy, boolean manana, int tarifa, boolean historico) {
      // -1 as the layout resource, because getView inflates item_alarm itself and never relies on
      // ArrayAdapter's default row creation.
      super(context, -1, values);

      this.mContext = context;

      this.values = values;

      this.media = media;
      this.ayer = ayer;
      this.hoy= hoy;
      this.manana = manana;
      this.hora_barata_adapter = hora_barata_adapter;
      this.hora_cara_adapter = hora_cara_adapter;
      this.tarifa = tarifa;
      this.historico = historico;

   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A fresh row is inflated on every call and convertView is not reused, so nothing from a
      // previous row carries over.
      View rowView = inflater.inflate(R.layout.item_alarm, parent, false);
      View prioridad = rowView.findViewById(R.id.view_prioridad);
      CardView cv = (CardView) rowView.findViewById(R.id.card_view);

      TextView textView_hora = (TextView) rowView.findViewById(R.id.txt_hora);
      TextView textView_precio = (TextView) rowView.findViewById(R.id.txt_precio);
      final ImageView custom_alarm = (ImageView) rowView.findViewById(R.id.custom_alarm);
      LinearLayout ll_alerta = (LinearLayout) rowView.findViewById(R.id.ll_clock);

      //Hora del item
      int hora_item = Integer.valueOf(values.get(position).getHora());

      // The hour above must parse as an integer even for "0"-price rows, which are otherwise only
      // hidden.
      if (!values.get(position).getPrecio().equals("0")) {


         // The cheapest and dearest positions show the same marker; its icon is not changed here.
         if (hora_barata_adapter == position)
            ll_alerta.setVisibility(View.VISIBLE);

         if (hora_cara_adapter == position)
            ll_alerta.setVisibility(View.VISIBLE);

         if (hora_item < 10) {
            // Pads to two digits: 7 gives "07 h".
            textView_hora.setText("0" + hora_item + " h");
         } else {
            textView_hora.setText("" + hora_item + " h");
         }


         double precio_usuario = Double.parseDouble(values.get(position).getPrecio());

         /******************Color de la prioridad segun el precio***********************************/
         double sup = this.media + 0.003;
         // Example with media 0.100: above 0.103 is red, below 0.097 is green, and 0.097 to 0.103
         // inclusive is yellow.
         double inf = this.media - 0.003;
         if(precio_usuario > sup){
            //Color rojo
            prioridad.setBackgroundColor(Color.parseColor("#f44336"));
         }else if(precio_usuario < inf){
            //Color verde
            prioridad.setBackgroundColor(Color.parseColor("#8bc34a"));
         }else{
            //Color amarillo
            prioridad.setBackgroundColor(Color.parseColor("#ffeb3b"));
         }

/************************************************************************************************/

         /********************Control de las imagenes segun el reloj del aparato *********************/

         //Miramos si NO estamos en el hitorico
         if ((historico == false) && (ayer == false)) {
            //Miramos si estamos en hoy
            if (hoy == true) {
               //Obtenemos que hora es en el reloj
               int hora_reloj = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
               //Obtenemos la hora del item
               hora_item = Integer.valueOf(values.get(position).getHora());
               // Only for today, and by the device's local hour. The current hour's card gets the
               // light colour. A later hour shows ic_clock if the item's alarm equals the tariff,
               // otherwise the layout's default icon. The current hour and earlier hours hide the
               // icon with INVISIBLE, which keeps its space.
               if (hora_reloj == hora_item) {
                  cv.setCardBackgroundColor(mContext.getResources().getColor(R.color.ColorPrimaryLight));
               }
               //Si la hora del item es mayor que la hora del reloj es que aun no se ha ejecutado la hora
               if (hora_item > hora_reloj) {
                  //Miramos si la alarma esta ya establecida en la tarifa correcta
                   if (values.get(position).getAlarma()==tarifa){
                      custom_alarm.setImageResource(R.drawable.ic_clock);
                   }else {
                      //Mostramos el icono por defecto
                      custom_alarm.setVisibility(View.VISIBLE);
                   }
               } else {
                  //La hora ya ha pasado, ocultamos la alarma
                   custom_alarm.setVisibility(View.INVISIBLE);
               }
            }else if(manana==true) {
               //Miramos si se ha aplicado ya la alarma en la tarifa correcta
               if (values.get(position).getAlarma() == tarifa) {
                  // For tomorrow every hour is still ahead, so no clock comparison is made.
                  custom_alarm.setImageResource(R.drawable.ic_clock);
               }else {
                  //Mostramos el icono por defecto
                  custom_alarm.setVisibility(View.VISIBLE);
               }
            }
         }else{
            // Past days (historico or ayer) remove the icon with GONE. When neither hoy nor manana
            // is set, the icon stays as the layout defines it.
            custom_alarm.setVisibility(View.GONE);
         }

         //Establecemos la accion del alert dialog si pulsamos sobre la alarma
         custom_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Log.d("ALARMA", "Valor al pulsar: " +values.get(position).getAlarma());
               // A positive value means armed, since arming stores the tariff. FLAG_NO_CREATE
               // below returns null instead of creating a PendingIntent, matching on request code
               // (the item id) and receiver but not on extras.
               if (values.get(position).getAlarma() > 0) {
                  Log.d("ALARMA", "Valor del ID: " +values.get(position).getId());
                     boolean alarmUP = (PendingIntent.getBroadcast(mContext, values.get(position).getId(), new Intent(mContext, CustomAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
                     if (alarmUP)
                     {
                        // ic_clock_off marks a cancelled alarm. If no PendingIntent exists, the
                        // row is left unchanged.
                        custom_alarm.setImageResource(R.drawable.ic_clock_off);
                        values.get(position).setAlarma(0);
                        utils.removeCustomAlarm(mContext, values.get(position).getId());
                        //Elimina la alarma
                        Intent intent = new Intent(mContext, CustomAlarmReceiver.class);
                        // The same request code and component match the scheduled PendingIntent
                        // without its extras, which is enough for cancel.
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, values.get(position).getId(), intent, 0);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pending);
                     }


               } else {
                  LayoutInflater factory = LayoutInflater.from(mContext);
                  final View dialogView = factory.inflate(R.layout.dialog, null);
                  AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                  dialog.setView(dialogView);
                  final EditText edittext = (EditText) dialogView.findViewById(R.id.edittext);
                  // Not cancelable, so only OK or Cancel closes the dialog.
                  dialog
                        .setCancelable(false)
                        .setPositiveButton("OK",
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {


                                    custom_alarm.setImageResource(R.drawable.ic_clock);
                                    // With a tariff of 0 the stored value would read as unarmed on
                                    // the next tap.
                                    values.get(position).setAlarma(tarifa);
                                    //Establece la alarma

                                    utils.setCustomAlarm(mContext, values.get(position).getId(), tarifa, edittext.getText().toString());


                                    /***********************************ALARMA PARA LAS NOTIFICACIONES*****************************************/
                                    Intent intentAleh = new Intent(mContext, CustomAlarmReceiver.class);
                                    intentAleh.putExtra("precio", values.get(position).getPrecio());
                                    Log.d ("LISTADAPTER", "Precio: "+values.get(position).getPrecio());
                                    intentAleh.putExtra("id", values.get(position).getId());

                                    // Empty text falls back to the message "Alarma!".
                                    if(edittext.getText().toString().matches("")){
                                       intentAleh.putExtra("mensaje", "Alarma!");
                                    }else{
                                       intentAleh.putExtra("mensaje", edittext.getText().toString());
                                    }

                                    // Today at the item's hour stays as the trigger time only if
                                    // parsing the item's day below fails.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values.get(position).getHora()));
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);

                                    try {
                                       // The item's day must be in yyyyMMdd form; a ParseException
                                       // is only logged.
                                       calendar.setTime(sdf.parse(values.get(position).getDia() + " " + values.get(position).getHora() + ":00:00"));
                                    } catch (ParseException e){
                                       Log.e("ERRORPARSE", "Error parse: " + e.toString());
                                    }

                                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing
                                    // PendingIntent with this id, so re-arming updates the message
                                    // and price.
                                    PendingIntent pending = PendingIntent.getBroadcast(mContext, values.get(position).getId(), intentAleh, PendingIntent.FLAG_UPDATE_CURRENT);
                                    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    // RTC_WAKEUP fires at the wall-clock time and wakes the device
                                    // if it is asleep.
                                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                                    Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + calendar.getTime()+ " con ID: " + values.get(position).getId());

                                    /***********************************************************************************************************/
                                 }
                              })
                        .setNegativeButton("Cancel",
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                 }
                              });
                  AlertDialog alert = dialog.create();
                  alert.show();
               }
            }
         });

         // Needs a price string of at least seven characters, or substring throws
         // StringIndexOutOfBoundsException.
         textView_precio.setText(values.get(position).getPrecio().substring(0, 7));
      } else {
         Log.d("LISTADAPTER", "Espacio en blanco");
         // INVISIBLE rather than GONE keeps the empty row's height in the list.
         cv.setVisibility(View.INVISIBLE);
      }

      return rowView;
   }
}
