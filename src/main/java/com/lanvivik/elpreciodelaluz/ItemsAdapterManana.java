/*
 * Binds one row per hourly price into a RecyclerView, colours each row and lets the user arm or
 * cancel an alarm for that hour. onCreateViewHolder inflates the item_alarm layout, ItemViewHolder
 * caches its views, and onBindViewHolder fills the hour, price and background from the Elementos
 * at that position. On weekdays, as read from cal, the background follows fixed hour bands; on
 * Saturday and Sunday it compares the price with media using the tariff's margin. Tapping the bell
 * either cancels the AlarmManager broadcast keyed by the item's id or opens a dialog that
 * schedules one for the item's day and hour.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ItemsAdapterManana extends RecyclerView.Adapter<ItemsAdapterManana.ItemViewHolder> {

   /**
    * The click handlers call setAlarma on these same Elementos objects, so the caller's list sees
    * the alarm state change.
    */
   private List<Elementos> values = new ArrayList<Elementos>();
   private Context mContext;
   private Utils utils = new Utils();

   /**
    * Compared with the row position in onBindViewHolder, not with the item's hour.
    */
   private int hora_barata_adapter = 0;
   private int hora_cara_adapter = 0;
   /**
    * Average price that the weekend colour bands are centred on.
    */
   private double media = 0;
   private boolean hoy = false;
   private boolean historico = false;
   private boolean manana = false;
   private String mes;
   private String dia;
   private String year;
   private Calendar cal = null;

   /**
    * Chooses the weekend colour margin and is also the value written into an item's alarm field
    * when it is armed.
    */
   private int tarifa = 0;

   private int horas;
   /**
    * Day of the week read from cal on each bind; it is the same for every row because cal does not
    * change between rows.
    */
   private int day;

   /**
    * Builds cal from the date pieces, as binding any row whose price is not "0" reads cal for the
    * day of the week.
    */
   public ItemsAdapterManana(List<Elementos> values, Context mContext, int hora_barata_adapter, int hora_cara_adapter, double media, boolean hoy, boolean manana, boolean historico, int tarifa, String dia, String mes, String year) {
      this.values = values;
      this.mContext = mContext;
      this.hora_barata_adapter = hora_barata_adapter;
      this.hora_cara_adapter = hora_cara_adapter;
      this.media = media;
      this.hoy = hoy;
      this.manana = manana;
      this.historico = historico;
      this.tarifa = tarifa;
      this.dia = dia;
      this.mes = mes;
      this.year = year;
      // Calendar months start at 0, hence the - 1: mes "1" becomes Calendar.JANUARY. All three
      // strings must parse as integers or the constructor throws NumberFormatException.
      this.cal = new GregorianCalendar(Integer.valueOf(year), Integer.valueOf(mes) - 1, Integer.valueOf(dia));

   }
   /**
    * The calendar's day of the week picks the colour rule for every row in the list.
    */
   public ItemsAdapterManana(List<Elementos> values, Context mContext, int hora_barata_adapter, int hora_cara_adapter, double media, boolean hoy, boolean manana, boolean historico, int tarifa, Calendar c) {
      this.values = values;
      this.mContext = mContext;
      this.hora_barata_adapter = hora_barata_adapter;
      this.hora_cara_adapter = hora_cara_adapter;
      this.media = media;
      this.hoy = hoy;
      this.manana = manana;
      this.historico = historico;
      this.tarifa = tarifa;
      // The adapter keeps the caller's Calendar object itself, so later changes the caller makes
      // to it show up in later binds.
      this.cal = c;
   }

   private Elementos getItem(int i) {
      // An index outside the list throws IndexOutOfBoundsException.
      return values.get(i);
   }

   @Override
   public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

      // attachToRoot is false because the RecyclerView attaches the row itself.
      final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alarm, viewGroup, false);
      ItemViewHolder holder = new ItemViewHolder(view);
      return holder;
   }


   @Override
   public void onBindViewHolder(final ItemViewHolder itemholder, final int position) {
      final TextView tv_hora = itemholder.hora;
      final TextView tv_precio = itemholder.precio;
      final TextView tv_kw = itemholder.kw;
      final ImageView iv_alerta = itemholder.alerta;
      final ImageView custom_alarm = itemholder.custom_alarm;
      final LinearLayout ll_clock = itemholder.ll_clock;
      final LinearLayout layout_item = itemholder.layout_item;

      //Hora del item
      final int hora_item = Integer.valueOf(values.get(position).getHora());
      // A recycled row starts again without the marker.
      ll_clock.setVisibility(View.GONE);


      // A price of exactly "0" skips all of the binding below, so such a row only gets the marker
      // reset above.
      if (!values.get(position).getPrecio().equals("0")) {

         // If the same position is both cheapest and dearest, the danger icon wins because it is
         // set second.
         if (hora_barata_adapter == position) {
            ll_clock.setVisibility(View.VISIBLE);
            iv_alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ok_blanco));
         }
         if (hora_cara_adapter == position) {
            ll_clock.setVisibility(View.VISIBLE);
            iv_alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_danger_white));
         }
         // Pads to two digits: 7 gives "07 h" and 15 gives "15 h".
         if (hora_item < 10) {
            tv_hora.setText("0" + hora_item + " h");
         } else {
            tv_hora.setText("" + hora_item + " h");
         }

           day = cal.get(Calendar.DAY_OF_WEEK);

           //Entre semana el color depende de la franja horaria, el fin de semana del precio
           if(day==Calendar.MONDAY || day== Calendar.TUESDAY || day==Calendar.WEDNESDAY || day==Calendar.THURSDAY || day==Calendar.FRIDAY ){
               Log.d("NUEVA HORA","Nueva hora: "+hora_item);

               // Weekday bands: hours 0–7 green, 8–9, 14–17 and 22–23 yellow, 10–13 and 18–21 red.
               // The tests do not overlap, so exactly one applies for hours 0 to 23; any other
               // hour leaves the background unchanged.
               if(hora_item>=0 && hora_item<8){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
               }
               if(hora_item>=8 && hora_item<10){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
               }
               if(hora_item>=10 && hora_item<14){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
               }
               if(hora_item>=14 && hora_item<18){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
               }
               if(hora_item>17 && hora_item<22){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
               }
               if(hora_item>21 && hora_item<24){
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
               }


           }else{
               // The price string must be numeric or parseDouble throws NumberFormatException.
               double precio = Double.parseDouble(values.get(position).getPrecio());
               double preciom=0, preciomn = 0;
               // Tariffs 1 and 2 use a band of ±0.003 around media, tariff 3 ±0.00003. Example with
               // tariff 1 and media 0.120: above 0.123 is red, below 0.117 green, otherwise
               // yellow. Any other tariff leaves both bounds at 0, so every positive price is red.
               switch (this.tarifa) {
                   //PVPC
                   case 1:
                   case 2:
                       preciom = this.media + 0.003;
                       preciomn = this.media - 0.003;
                       break;
                   //CualidadVida
                   case 3:
                       preciom = this.media + 0.00003;
                       preciomn = this.media - 0.00003;
                       break;
               }
               // Both comparisons are strict, so a price exactly on a bound is yellow.
               if (precio > preciom) {
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
               } else if (precio < preciomn) {
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
               } else {
                   layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
               }
           }


         // A new listener is set on every bind and replaces the one from the row this holder
         // showed before. When tapped, it reads the item at the bound position.
         custom_alarm.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

             Log.d("ALARMA", "Valor al pulsar: " +values.get(position).getAlarma());
             // A positive alarm value means the row was armed earlier, since arming stores the
             // tariff there.
             if (values.get(position).getAlarma() > 0) {
                Log.d("ALARMA", "Valor del ID: " +values.get(position).getId());
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only
                // tests whether one with this request code (the item id) and this receiver already
                // exists; extras play no part in that match.
                boolean alarmUP = (PendingIntent.getBroadcast(mContext, values.get(position).getId(), new Intent(mContext, CustomAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
                // If the item reads as armed but no PendingIntent exists, nothing changes and the
                // bell keeps its image.
                if (alarmUP)
                {
                   Log.d("ALARMA", "La alarma esta establecida y la quitamos");
                   custom_alarm.setImageResource(R.drawable.icon_bell_white);
                   values.get(position).setAlarma(0);
                   utils.removeCustomAlarm(mContext, values.get(position).getId());
                   //Elimina la alarma
                   Intent intent = new Intent(mContext, CustomAlarmReceiver.class);
                   // Rebuilding the PendingIntent with the same request code and component matches
                   // the scheduled one even without its extras, which is what cancel needs.
                   PendingIntent pending = PendingIntent.getBroadcast(mContext, values.get(position).getId(), intent, 0);
                   AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                   am.cancel(pending);
                }
             } else {
                LayoutInflater factory = LayoutInflater.from(mContext);
                // Null parent, because the dialog provides the container for this view.
                final View dialogView = factory.inflate(R.layout.dialog, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setView(dialogView);
                final EditText edittext = (EditText) dialogView.findViewById(R.id.edittext);
                // Not cancelable, so only OK or Cancel can close it.
                dialog
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {


                                      custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                                      // The stored value is the tariff, so the row counts as armed
                                      // on the next tap only when the tariff is above 0.
                                      values.get(position).setAlarma(tarifa);
                                      //Establece la alarma
                                      utils.setCustomAlarm(mContext, values.get(position).getId(), tarifa, edittext.getText().toString());

                                      /***********************************ALARMA PARA LAS NOTIFICACIONES*****************************************/
                                      Intent intentAleh = new Intent(mContext, CustomAlarmReceiver.class);
                                      intentAleh.putExtra("precio", values.get(position).getPrecio());
                                      Log.d ("LISTADAPTER", "Precio: "+values.get(position).getPrecio());
                                      intentAleh.putExtra("id", values.get(position).getId());

                                      // matches("") is true only for empty text, which falls back
                                      // to the message "Alarma!".
                                      if(edittext.getText().toString().matches("")){
                                         intentAleh.putExtra("mensaje", "Alarma!");
                                      }else{
                                         intentAleh.putExtra("mensaje", edittext.getText().toString());
                                      }

                                      // The trigger time starts as today at the item's hour on the
                                      // hour. It stays that way only if parsing the item's day
                                      // below fails.
                                      Calendar calendar = Calendar.getInstance();
                                      calendar.setTimeInMillis(System.currentTimeMillis());
                                      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                                      calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values.get(position).getHora()));
                                      calendar.set(Calendar.MINUTE, 0);
                                      calendar.set(Calendar.SECOND, 0);
                                      calendar.set(Calendar.MILLISECOND, 0);

                                      try {
                                         // Builds the full trigger time from the item's day in
                                         // yyyyMMdd form followed by "<hour>:00:00". A
                                         // ParseException is only logged, and the today-based time
                                         // from above is kept.
                                         calendar.setTime(sdf.parse(values.get(position).getDia() + " " + values.get(position).getHora() + ":00:00"));
                                      } catch (ParseException e){
                                         Log.e("ERRORPARSE", "Error parse: " + e.toString());
                                      }

                                      // FLAG_UPDATE_CURRENT replaces the extras of an existing
                                      // PendingIntent with the same id, so re-arming an hour
                                      // updates its message and price.
                                      PendingIntent pending = PendingIntent.getBroadcast(mContext, values.get(position).getId(), intentAleh, PendingIntent.FLAG_UPDATE_CURRENT);
                                      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                      // RTC_WAKEUP fires at the wall-clock time and wakes the
                                      // device if it is asleep.
                                      am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                                      Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + calendar.getTime()+ " con ID: " + values.get(position).getId());
                                      /***********************************************************************************************************/
                                   }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                      // Closes the dialog without changing the item or scheduling
                                      // anything.
                                      dialog.cancel();
                                   }
                                });
                AlertDialog alert = dialog.create();
                alert.show();
             }
          }
       });
         // Shows the first seven characters of the price; a price string shorter than seven throws
         // StringIndexOutOfBoundsException.
         tv_precio.setText(values.get(position).getPrecio().substring(0, 7));
      }
   }
   @Override
   public int getItemCount() {
      // Counts every item, including "0"-price rows that get no binding.
      return values.size();
   }
   /**
    * Looks up the row's views once per holder, so each bind only sets their contents.
    */
   public class ItemViewHolder extends RecyclerView.ViewHolder {
      TextView hora;
      TextView precio;
      TextView kw;
      Elementos item;
      ImageView custom_alarm;
      ImageView alerta;
      CardView card_view;
      View prioridad;
      LinearLayout ll_clock;
      LinearLayout layout_item;

      public ItemViewHolder(View itemView) {
         super(itemView);
         hora = (TextView) itemView.findViewById(R.id.txt_hora);
         precio = (TextView) itemView.findViewById(R.id.txt_precio);
         custom_alarm = (ImageView) itemView.findViewById(R.id.custom_alarm);
         ll_clock = (LinearLayout) itemView.findViewById(R.id.ll_clock);
         layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
         prioridad = itemView.findViewById(R.id.view_prioridad);
         kw = (TextView) itemView.findViewById(R.id.txt_kw);
         alerta = (ImageView) itemView.findViewById(R.id.iv_clock);
      }
   }
}
