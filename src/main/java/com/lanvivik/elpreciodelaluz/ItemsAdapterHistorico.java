/*
 * Binds a list of hourly prices to RecyclerView rows. Each row is coloured by a price band around
 * the mean or by fixed weekday time bands, and the cheapest and dearest positions are marked. Each
 * row also lets the user set or clear an alarm for that hour. One of two constructors fixes the
 * day: either year, month and day strings, or a Calendar that also supplies the current hour. That
 * hour decides which rows may take an alarm and which row is highlighted. onBindViewHolder reads
 * each Elementos entry, sets text, colours and icons, and attaches a click listener that arms or
 * cancels an AlarmManager broadcast to CustomAlarmReceiver keyed by the entry id, recording the
 * change on the entry and through Utils.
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
import java.util.Date;
import java.util.List;

/**
 * Holds the caller's list itself, since the constructors assign it directly, so setAlarma calls
 * from the click listener change the same Elementos objects the caller holds.
 */
public class ItemsAdapterHistorico extends RecyclerView.Adapter<ItemsAdapterHistorico.ItemViewHolder>{
    private Context mContext;
    private List<Elementos> values = new ArrayList<>();
    private Utils utils = new Utils();
    /**
     * Both are compared against the adapter position, not the hour value, so they are indexes into
     * values; the row at that index gets the marker icon.
     */
    private int hora_barata_adapter=0;
    private int hora_cara_adapter=0;
    /**
     * Centre of the price band used for colouring; the tarifa switch in onBindViewHolder turns it
     * into low and high limits.
     */
    private double media=0;
    /**
     * The alarm icon checks historico first, then hoy, then manana, so historico wins when several
     * are true; with all three false, binding leaves the icon's visibility untouched.
     */
    private boolean hoy = false;
    private boolean historico = false;
    private boolean manana = false;
    /**
     * Set only by the Calendar constructor; stays null with the string constructor.
     */
    private Calendar cal=null;
    private int tarifa;
    /**
     * Hour of day from the Calendar constructor; it stays 0 with the string constructor, so in
     * today mode every hour from 1 onward can take an alarm and the 0 h row is the highlighted
     * one.
     */
    private  int horas;
    /**
     * Filled only by the string constructor, as digit strings joined into yyyyMMdd for parsing.
     */
    private String dia;
    private String mes;
    private String year;
    /**
     * Recomputed on every bind from the parsed date or from cal, then read again by the
     * current-hour highlight further down.
     */
    private int day;




    /**
     * Day-based constructor: row colours follow the given date, and horas stays 0.
     */
    public ItemsAdapterHistorico(List<Elementos> myDataset, Context context, int hora_barata,int hora_cara, double media_adapter,boolean hoy_adapter,boolean manana_adapter,boolean historico_adapter,int tarifa_adapter, String dia,String mes,String year) {
        values = myDataset;
        mContext = context;
        hora_barata_adapter=hora_barata;
        hora_cara_adapter=hora_cara;
        media=media_adapter;
        hoy=hoy_adapter;
        manana=manana_adapter;
        historico = historico_adapter;
        tarifa = tarifa_adapter;
        this.dia=dia;
        this.mes=mes;
        this.year=year;


    }
    /**
     * Calendar-based constructor: year stays null, so binding sets no background for any row
     * except the current-hour one, which the highlight block colours.
     */
    public ItemsAdapterHistorico(List<Elementos> myDataset, Context context, int hora_barata,int hora_cara, double media_adapter,boolean hoy_adapter,boolean manana_adapter, boolean historico_adapter,int tarifa_adapter, Calendar calendario) {
        values = myDataset;
        mContext = context;
        hora_barata_adapter=hora_barata;
        hora_cara_adapter=hora_cara;
        media=media_adapter;
        hoy=hoy_adapter;
        manana=manana_adapter;
        historico = historico_adapter;
        tarifa = tarifa_adapter;
        cal=calendario;
        horas = calendario.get(Calendar.HOUR_OF_DAY);


    }

    private Elementos getItem(int position) {

        return values.get(position);
    }



    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout params from item_alarm are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm, parent, false);
        ItemViewHolder listViewHolder = new ItemViewHolder(view);
        return listViewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemsAdapterHistorico.ItemViewHolder holder,
                                                    final int position) {

        TextView hora = holder.hora;
        final TextView precio = holder.precio;
        TextView kw = holder.kw;
        final ImageView alerta = holder.alerta;
        final ImageView custom_alarm =holder.custom_alarm;
        final LinearLayout ll_clock = holder.ll_clock;
        final LinearLayout layout_item = holder.layout_item;

        // The hour string must parse as an integer; a non-numeric value throws
        // NumberFormatException before anything else is set.
        int hora_adapter = Integer.valueOf(values.get(position).getHora());
        // A recycled row starts again without the marker and with plain text.
        ll_clock.setVisibility(View.GONE);
        hora.setTextColor(Color.BLACK);
        precio.setTextColor(Color.BLACK);
        kw.setTextColor(Color.BLACK);

        // Only rows whose price text is not exactly "0" are filled; a "0" row keeps the hour text,
        // price, background, icon and click listener from its previous binding.
        if(!values.get(position).getPrecio().equals("0")){
            if(hora_barata_adapter==position){

                ll_clock.setVisibility(View.VISIBLE);
                alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ok_blanco));

            }
            // Checked after the cheap marker, so if both indexes point at the same row the danger
            // icon is the one shown.
            if(hora_cara_adapter==position){

                ll_clock.setVisibility(View.VISIBLE);
                alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_danger_white));


            }
            // Pads single-digit hours: 7 becomes "07 h" and 15 stays "15 h".
            if(hora_adapter<10){
                hora.setText("0"+hora_adapter+" h");
            }else {
                hora.setText(hora_adapter+" h");

            }

            // The price string must parse as a double, or NumberFormatException is thrown.
            double valor = Double.parseDouble(values.get(position).getPrecio());
            double low_limit=0;
            double high_limit = 0;
            // Cases 1 to 3 put a band around the mean; case 0 leaves both limits at 0, so
            // any positive price counts as above high_limit and the row goes red. Example with
            // tarifa 1 and media 0.120: limits 0.117 and 0.123, so 0.125 is red, 0.110 green and
            // 0.120 yellow.
            switch (tarifa){
                case 0:{
                    break;
                }
                case 1:
                case 2:{
                    high_limit= media+0.003;
                    low_limit=media-0.003;

                    break;
                }
                // A far narrower band: with media 0.120 the limits are 0.11997 and 0.12003. Any
                // tarifa outside 0 to 3 matches no case and keeps both limits at 0, like case 0.
                case 3:{
                    high_limit= media+0.00003;
                    low_limit=media-0.00003;
                    break;
                }

            }
            // With the string constructor, "2021" + "06" + "01" gives "20210601", parsed as 1 June
            // 2021, a Tuesday.
            String ajuste = year+mes+dia;
            Date myDate = null;
            // The Calendar constructor leaves the pieces null; its calendar gives the day then.
            Calendar myCal = cal;
            try {
                myDate =new SimpleDateFormat("yyyyMMdd").parse(ajuste);
                myCal = Calendar.getInstance();
                myCal.setTime(myDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // DAY_OF_WEEK returns Calendar constants, SUNDAY through SATURDAY, which the checks
            // below compare against MONDAY to FRIDAY.
            day = myCal.get(Calendar.DAY_OF_WEEK);

            // Only the string constructor sets year, so rows built from a Calendar get no
            // background in this block.
            if(year != null)
            {
                int ano = Integer.valueOf(year);

                if(ano >= 2021)
                {
                    int mes2 = Integer.valueOf(mes);
                    // Every day before June 2021 uses the price band; for example, May 2021 rows
                    // are coloured by price.
                    if(ano == 2021 && mes2 < 6)
                    {
                        if(valor>high_limit){
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));

                        }else if(valor<low_limit){
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        }else {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }
                    else
                    {
                        // De lunes a viernes el color depende de la franja horaria
                        if(day==Calendar.MONDAY||day==Calendar.TUESDAY||day==Calendar.WEDNESDAY||day==Calendar.THURSDAY||day==Calendar.FRIDAY){
                            Log.d("NUEVA HORA", "Nueva hora: "+hora_adapter);

                            // Fixed bands by hour: 0–7 green, 8–9 and 14–17 yellow, 10–13 and
                            // 18–21 red, 22–23 yellow. For example, 9 h on a Monday is yellow
                            // whatever its price. The test hora_adapter>17 is the same as >=18.
                            if(hora_adapter>=0&&hora_adapter<8){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                            }
                            if(hora_adapter>=8&&hora_adapter<10){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                            if(hora_adapter>=10&&hora_adapter<14){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                            }
                            if(hora_adapter>=14&&hora_adapter<18){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                            if(hora_adapter>17&&hora_adapter<22){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                            }
                            if(hora_adapter>21&&hora_adapter<24){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                        }
                        else
                        {
                            // From June 2021 on, Saturday and Sunday fall back to the price band.
                            if(valor>high_limit){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));

                            }else if(valor<low_limit){
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                            }else {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                        }
                    }
                }
                else
                {
                    // Years before 2021 always use the price band.
                    if(valor>high_limit){
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));

                    }else if(valor<low_limit){
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                    }else {
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                    }
                }
            }

            if(historico){
                custom_alarm.setVisibility(View.INVISIBLE);
            }else if(hoy){
                // In today mode only hours strictly after horas get an icon: with horas 14, the 15
                // h row shows it and the 14 h row does not.
                if(Integer.valueOf(values.get(position).getHora())>horas){
                    custom_alarm.setVisibility(View.VISIBLE);
                    // The bell shows when the stored alarm value equals the current tarifa,
                    // because setting an alarm stores tarifa itself; an alarm stored under another
                    // tarifa shows the off clock.
                    if(values.get(position).getAlarma()==tarifa){
                        Log.d("ALARMA","Value: "+values.get(position).getAlarma()+" - Tarifa: "+tarifa);
                        custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                    }else{
                        custom_alarm.setImageResource(R.drawable.ic_clock_off);
                    }
                }else{
                    custom_alarm.setVisibility(View.INVISIBLE);
                }
            }else if(manana){
                // Tomorrow's rows all show the icon, whatever the hour.
                custom_alarm.setVisibility(View.VISIBLE);
                if(values.get(position).getAlarma()==tarifa){
                    custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                }else{
                    custom_alarm.setImageResource(R.drawable.ic_clock_off);
                }
            }
            // Highlights the row whose hour equals horas, in today and default modes. It gives
            // that row a white background and moves the band colour to its text, overriding the
            // background block above because it runs after it.
            if(!historico&&!manana){
                if(horas== Integer.valueOf(values.get(position).getHora())){
                    // Same weekday hour bands and weekend price band as above, but without a year
                    // check, so weekdays use the hour bands in any year here.
                    if(day==Calendar.MONDAY||day==Calendar.TUESDAY||day==Calendar.WEDNESDAY||day==Calendar.THURSDAY||day==Calendar.FRIDAY){
                        Log.d("NUEVA HORA", "Nueva hora: "+hora_adapter);

                        if(hora_adapter>=0&&hora_adapter<8){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Verde));
                        }
                        if(hora_adapter>=8&&hora_adapter<10){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));

                        }
                        if(hora_adapter>=10&&hora_adapter<14){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if(hora_adapter>=14&&hora_adapter<18){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if(hora_adapter>=18&&hora_adapter<22){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if(hora_adapter>=22&&hora_adapter<24){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }else{
                        if(valor>high_limit){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));

                        }else if(valor<low_limit){
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Verde));

                        }else {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }

                }
            }

            // A new listener is attached on every bind, replacing the previous one, and it
            // captures this position.
            custom_alarm.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(final View view) {


                    Log.d("ALARMA","Valor al pulsar: "+values.get(position).getAlarma());

                            // A positive stored value takes the cancel path; zero or below opens
                            // the dialog to create an alarm. With tarifa 0 the stored value after
                            // setting is 0, so a later tap opens the dialog again.
                            if (values.get(position).getAlarma()>0) {


                                boolean alarmUp;

                                Log.d("ALARMA", "Valor del ID: " + values.get(position).getId());

                                // This is a lookup only: FLAG_NO_CREATE returns null when no
                                // broadcast exists for this request code and a matching intent.
                                // Extras are ignored in that match, so this plain intent finds the
                                // one armed with extras below.
                                Intent intent = new Intent(mContext, CustomAlarmReceiver.class);
                                alarmUp =
                                        (PendingIntent.getBroadcast(mContext, values.get(position).getId(),
                                                intent,
                                                PendingIntent.FLAG_NO_CREATE) != null);

                                // If the value is positive but no pending broadcast exists, the
                                // tap changes nothing.
                                if (alarmUp) {
                                    Log.d("ALARMA", "La alarma esta establecida y la quitamos");
                                    custom_alarm.setImageResource(R.drawable.icon_bell_white);
                                    // Clears the value on the entry, the record kept through
                                    // Utils, then the pending broadcast, in that order.
                                    values.get(position).setAlarma(0);
                                    utils.removeCustomAlarm(mContext, values.get(position).getId());
                                    Intent alarmIntent = new Intent(mContext, CustomAlarmReceiver.class);
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,values.get(position).getId(), alarmIntent, 0);
                                    AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                                    alarmManager.cancel(pendingIntent);



                                }
                            }else{
                                /* INFLAMOS LA VISTA DEL CUADRO DE DIALOGO */
                                LayoutInflater inflater = LayoutInflater.from(mContext);
                                // Inflated with a null parent because it is handed to the dialog
                                // as its whole content view.
                                final View dialogo = inflater.inflate(R.layout.dialog, null);

                                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                dialog.setView(dialogo);
                                final EditText editText = (EditText) dialogo.findViewById(R.id.edittext);
                                // Not cancelable, so only the OK or Cancel button closes it.
                                dialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                        custom_alarm.setImageResource(R.drawable.icon_bell_azul);

                                        // Icon, entry and Utils record are updated before the
                                        // alarm is armed; the entry stores tarifa as its alarm
                                        // value.
                                        values.get(position).setAlarma(tarifa);

                                        utils.setCustomAlarm(mContext,values.get(position).getId(),tarifa,editText.getText().toString());

                                        Intent alarmIntent = new Intent(mContext, CustomAlarmReceiver.class);

                                        alarmIntent.putExtra("precio",values.get(position).getPrecio());
                                        Log.d("LISTADAPTER", "Precio: "+values.get(position).getPrecio());

                                        alarmIntent.putExtra("id",values.get(position).getId());

                                        // An empty message falls back to "Alarma!".
                                        if(editText.getText().toString().matches("")){
                                            alarmIntent.putExtra("mensaje", "Alarma!");
                                        }else{
                                            alarmIntent.putExtra("mensaje", editText.getText().toString());
                                        }


                                        // Starts from today at the row's hour, on the hour; this
                                        // time is kept only if the parse below fails.
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(System.currentTimeMillis());

                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

                                        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values.get(position).getHora()));
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MILLISECOND, 0);

                                        try {
                                            // getDia must be in yyyyMMdd form: "20210601" with
                                            // hora "14" gives 1 June 2021 at 14:00:00, replacing
                                            // the fallback time.
                                            cal.setTime(dateFormat.parse(values.get(position).getDia()+" "+values.get(position).getHora()+":00:00"));
                                        } catch (ParseException e) {
                                            Log.e("ERRORPARSE","Error parse: "+e.toString());

                                        }

                                        // The request code is the entry id, so each entry has its
                                        // own slot; FLAG_UPDATE_CURRENT replaces the extras of an
                                        // existing broadcast with the same id.
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, values.get(position).getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);


                                        // RTC_WAKEUP fires at wall-clock time and wakes the
                                        // device; a time already past is delivered at once, and
                                        // from API 19 on the system may defer set alarms.
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);


                                        Log.d("ALARMMANAGER","Establecemos alarmanager con valor: "+cal.getTime()+" con ID: "+values.get(position).getId());

                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = dialog.create();
                                alert.show();

                            }

                    }
            }); //Fin custom_alarm.setOnClickListener

            // The price text must have at least seven characters or substring throws
            // StringIndexOutOfBoundsException; "0.123456" is shown as "0.12345".
            precio.setText(values.get(position).getPrecio().substring(0,7));
        }


    }





    @Override
    public int getItemCount() {
        // The count is the list size, including rows priced "0" that bind no content.
        return values.size();
    }


    /**
     * Caches the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        CardView card_view;
        Elementos item;
        TextView hora;
        TextView precio;
        ImageView custom_alarm;
        LinearLayout ll_clock;
        LinearLayout layout_item;
        View prioridad;
        TextView kw;
        ImageView alerta;

        public ItemViewHolder(View convertView) {
            super(convertView);
            this.hora = (TextView) convertView.findViewById(R.id.txt_hora);
            this.precio = (TextView) convertView.findViewById(R.id.txt_precio);
            this.custom_alarm=(ImageView) convertView.findViewById(R.id.custom_alarm);
            this.ll_clock = (LinearLayout) convertView.findViewById(R.id.ll_clock);
            this.layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
            this.prioridad=convertView.findViewById(R.id.view_prioridad);
            this.kw = (TextView) convertView.findViewById(R.id.txt_kw);
            this.alerta = (ImageView) convertView.findViewById(R.id.iv_clock);

        }


    }
}
