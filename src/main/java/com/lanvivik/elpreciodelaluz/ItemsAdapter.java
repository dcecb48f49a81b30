/*
 * Shows a list of hourly prices in a RecyclerView, one row per Elementos, and lets the user set or
 * clear a one-shot alarm for an hour. Each row's colour comes from one of two rules. One is a band
 * around the average price media. The other, on weekdays in the date-dependent cases, is a fixed
 * colour per hour range. The rows at the indices hora_barata_adapter and hora_cara_adapter also
 * get an icon. The flags hoy, manana and historico pick the mode, and the constructor picks
 * whether the date comes from dia, mes and year or from a Calendar. Tapping a row's bell either
 * opens a dialog that schedules a broadcast to CustomAlarmReceiver through AlarmManager and
 * records it with Utils, or cancels an alarm that exists; either way the new alarm value is
 * written back into the item.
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
import java.util.GregorianCalendar;
import java.util.List;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemViewHolder> {
    /**
     * Held by reference, not copied. The alarm values the click handler writes with setAlarma
     * therefore land in the caller's list, and the bell state survives rebinding.
     */
    private List<Elementos> values = new ArrayList();
    private Context mContext;
    private Utils utils = new Utils();
    /**
     * Compared with the row position, not with the hour from getHora, so a row is marked when its
     * index equals one of them.
     */
    private int hora_barata_adapter = 0, hora_cara_adapter = 0;
    /**
     * Average price; onBindViewHolder turns it into the red, yellow and green limits together with
     * tarifa.
     */
    private double media = 0;
    /**
     * Mode flags. historico hides the bell, manana shows it on every row, and hoy shows it only
     * for hours after horas. When neither historico nor manana is set, binding reads cal and
     * highlights the current hour.
     */
    private boolean hoy = false, historico = false, manana = false;
    /**
     * tarifa sets the band width and is also the value written into an item's alarma when an alarm
     * is set. horas and day are filled during binding, day also by the dated constructor, and they
     * keep their values between binds.
     */
    private int tarifa, horas, day;
    /**
     * Set by the dated constructor and null with the Calendar one; a null year is what selects the
     * Calendar-based colouring.
     */
    private String dia, mes, year;
    /**
     * Reference date for the Calendar constructor: read on bind for the current hour and weekday,
     * and cloned to get tomorrow's weekday.
     */
    private Calendar cal = null;

    /**
     * Dated constructor: cal stays null, so this form must be used with manana or historico true,
     * or the branch that reads cal fails. year and mes must be numeric strings; they select the
     * colouring scheme in onBindViewHolder, and with dia they give the weekday of the list.
     */
    public ItemsAdapter(List<Elementos> values, Context context, int hora_barata, int hora_cara, double media, boolean hoy, boolean manana, boolean historico, int tarifa, String dia, String mes, String year) {
        this.values = values;
        mContext = context;
        this.hora_barata_adapter = hora_barata;
        this.hora_cara_adapter = hora_cara;
        this.media = media;
        this.hoy = hoy;
        this.manana = manana;
        this.historico = historico;
        this.tarifa = tarifa;
        this.dia = dia;
        this.mes = mes;
        this.year = year;
        // GregorianCalendar months start at 0, so mes "6" becomes June. For dia "1", mes "6", year
        // "2021", day is Calendar.TUESDAY. A non-numeric string throws NumberFormatException here.
        this.day = new GregorianCalendar(Integer.valueOf(year), Integer.valueOf(mes) - 1, Integer.valueOf(dia)).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Calendar constructor: year and mes stay null, so colouring follows the branch for a null
     * year. cal must be non-null unless historico is true and manana false.
     */
    public ItemsAdapter(List<Elementos> values, Context context, int hora_barata, int hora_cara, double media, boolean hoy, boolean manana, boolean historico, int tarifa, Calendar cal) {
        this.values = values;
        mContext = context;
        this.hora_barata_adapter = hora_barata;
        this.hora_cara_adapter = hora_cara;
        this.media = media;
        this.hoy = hoy;
        this.manana = manana;
        this.historico = historico;
        this.tarifa = tarifa;
        this.cal = cal;
    }

    private Elementos getItem(int position) {
        return values.get(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alarm, viewGroup, false);
        return (new ItemViewHolder(view));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder myViewHolder, final int pos) {
        final int position = pos;

        TextView hora = myViewHolder.hora;
        TextView precio = myViewHolder.precio;
        TextView kw = myViewHolder.kw;
        ImageView alerta = myViewHolder.alerta;
        final ImageView custom_alarm = myViewHolder.custom_alarm;
        LinearLayout ll_clock = myViewHolder.ll_clock;
        LinearLayout layout_item = myViewHolder.layout_item;
        // The row's hour, parsed from getHora. A non-numeric hour throws NumberFormatException
        // here, before the price is checked.
        final int idAlarm = Integer.valueOf(values.get(position).getHora());
        // A recycled row starts again without the marker and with plain text.
        ll_clock.setVisibility(View.GONE);
        hora.setTextColor(Color.BLACK);
        precio.setTextColor(Color.BLACK);
        kw.setTextColor(Color.BLACK);

        // A price string of exactly "0" skips the rest of the binding: the hour and price text,
        // background, bell and click listener keep whatever the recycled view had.
        if (!values.get(position).getPrecio().equals("0")) {
            double minH = 0, maxH = 0;
            // Dated views get only the white icons. When both indices equal this position, the
            // second check runs last, so the danger icon replaces the ok icon.
            if (manana || historico) {
                if (hora_barata_adapter == position) {
                    ll_clock.setVisibility(View.VISIBLE);
                    alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ok_blanco));
                }
                if (hora_cara_adapter == position) {
                    ll_clock.setVisibility(View.VISIBLE);
                    alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_danger_white));
                }
            } else {
                // This branch reads cal for the hour and weekday. horas and day are fields, so
                // later branches and later binds see the values last stored here or by the dated
                // constructor.
                horas = cal.get(Calendar.HOUR_OF_DAY);
                day = cal.get(Calendar.DAY_OF_WEEK);

                // The icon is coloured only when this row's hour is the hour in cal. For example,
                // at 14:xx a cheapest row for hour 14 gets the green icon, and one for hour 3 the
                // white icon.
                if (hora_barata_adapter == position) {
                    ll_clock.setVisibility(View.VISIBLE);
                    if (horas == Integer.valueOf(values.get(position).getHora())) {
                        alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ok_verde));
                    } else {
                        alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ok_blanco));
                    }
                }
                if (hora_cara_adapter == position) {
                    ll_clock.setVisibility(View.VISIBLE);
                    if (horas == Integer.valueOf(values.get(position).getHora())) {
                        alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_danger_red));
                    } else {
                        alerta.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_danger_white));
                    }
                }
            }

            // Two-digit label: hour 7 gives "07 h", hour 15 gives "15 h".
            if (idAlarm < 10) {
                hora.setText("0" + idAlarm + " h");
            } else {
                hora.setText(idAlarm + " h");
            }
            // The price must parse as a double, or NumberFormatException is thrown.
            double valor = Double.parseDouble(values.get(position).getPrecio());
            // Band around the average price. With tarifa 1 or 2 and media 0.120, prices above 0.123 are
            // red, below 0.117 green, otherwise yellow. Any other tarifa leaves both limits at 0,
            // so every positive price counts as red.
            switch (tarifa) {
                case 1:
                case 2:
                    maxH = media + 0.003;
                    minH = media - 0.003;
                    break;
                // The third tarifa uses a far narrower band: media 0.05 gives limits 0.04997 and
                // 0.05003.
                case 3:
                    maxH = media + 0.00003;
                    minH = media - 0.00003;
                    break;
            }
            // With a date, years before 2021 use the price band. In 2021 or later, months 1 to 5
            // also use the band. From month 6 on, weekdays use fixed hour ranges and weekends use
            // the band. For example, year "2021", mes "6", dia "1" is a Tuesday, so hour 11 turns
            // red whatever its price.
            if (year != null) {
                if (Integer.valueOf(year) < 2021) {
                    if (valor > maxH) {
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                    } else if (valor < minH) {
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                    } else {
                        layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                    }
                } else if (Integer.valueOf(year) >= 2021) {
                    if (Integer.valueOf(mes) < 6) {
                        if (valor > maxH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        } else if (valor < minH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        } else {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    } else {
                        // Weekday hour ranges: 0–7 green; 8–9, 14–17 and 22–23 yellow; 10–13 and
                        // 18–21 red. The ranges don't overlap, so at most one if applies, and an
                        // hour outside 0–23 keeps the background it had before.
                        if (day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY || day == Calendar.THURSDAY || day == Calendar.FRIDAY) {
                            Log.d("NUEVA HORA", "Nueva hora: " + idAlarm);
                            if (idAlarm >= 0 && idAlarm < 8) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                            }
                            if (idAlarm >= 8 && idAlarm < 10) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                            if (idAlarm >= 10 && idAlarm < 14) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                            }
                            if (idAlarm >= 14 && idAlarm < 18) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                            if (idAlarm > 17 && idAlarm < 22) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                            }
                            if (idAlarm > 21 && idAlarm < 24) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                        } else {
                            // Saturday and Sunday fall back to the price band around media.
                            if (valor > maxH) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                            } else if (valor < minH) {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                            } else {
                                layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                            }
                        }
                    }
                }
            } else {
                // With no date strings, manana colours by tomorrow's weekday and writes it into
                // the field day; every other mode uses the weekday read from cal earlier in this
                // bind.
                if (manana) {
                    // Weekday of tomorrow, without moving the shared calendar on every bind
                    Calendar tomorrow = (Calendar) cal.clone();
                    tomorrow.add(Calendar.DATE, 1);
                    day = tomorrow.get(Calendar.DAY_OF_WEEK);
                    // Same weekday hour ranges as in the dated case.
                    if (day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY || day == Calendar.THURSDAY || day == Calendar.FRIDAY) {
                        Log.d("NUEVA HORA", "Nueva hora: " + idAlarm);
                        if (idAlarm >= 0 && idAlarm < 8) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        }
                        if (idAlarm >= 8 && idAlarm < 10) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm >= 10 && idAlarm < 14) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm >= 14 && idAlarm < 18) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm > 17 && idAlarm < 22) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm > 21 && idAlarm < 24) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    } else {
                        // Tomorrow falling on a weekend uses the price band.
                        if (valor > maxH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        } else if (valor < minH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        } else {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }
                } else {
                    // Today's view: day comes from cal, read above.
                    if (day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY || day == Calendar.THURSDAY || day == Calendar.FRIDAY) {
                        Log.d("NUEVA HORA", "Nueva hora: " + idAlarm);
                        if (idAlarm >= 0 && idAlarm < 8) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        }
                        if (idAlarm >= 8 && idAlarm < 10) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm >= 10 && idAlarm < 14) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm >= 14 && idAlarm < 18) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm > 17 && idAlarm < 22) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm > 21 && idAlarm < 24) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    } else {
                        if (valor > maxH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Rojo));
                        } else if (valor < minH) {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Verde));
                        } else {
                            layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }
                }
            }
            // Mostrar las alarmas solo en la vista de dias (hoy y mañana)

            if (historico) {
                // History rows never offer an alarm.
                custom_alarm.setVisibility(View.INVISIBLE);
            } else {
                // Today's bell shows only for hours after horas, the current hour read from cal;
                // at 14:xx, rows 15 to 23 get it. The blue bell means the item's alarma equals the
                // current tarifa, so an alarm stored under another tarifa shows the off icon.
                if (hoy) {
                    if (Integer.valueOf(values.get(position).getHora()) > horas) {
                        custom_alarm.setVisibility(View.VISIBLE);
                        if (values.get(position).getAlarma() == tarifa) {
                            Log.d("ALARMA", "Value: " + values.get(position).getAlarma() + " - Tarifa: " + tarifa);
                            custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                        } else {
                            custom_alarm.setImageResource(R.drawable.ic_clock_off);
                        }
                    } else {
                        custom_alarm.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Every hour of tomorrow can take an alarm. With none of the three flags set,
                    // the bell's visibility is left as the recycled view had it.
                    if (manana) {
                        custom_alarm.setVisibility(View.VISIBLE);
                        if (values.get(position).getAlarma() == tarifa) {
                            custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                        } else {
                            custom_alarm.setImageResource(R.drawable.ic_clock_off);
                        }
                    }
                }
            }
            // Current-hour highlight for today's view. Only the row whose hour equals horas is
            // changed: its background becomes white and the colour moves to the three texts. The
            // colour follows the same weekday hour ranges or weekend price band as above, and it
            // replaces the background set earlier in this bind.
            if (!historico && !manana) {
                if (horas == Integer.valueOf(values.get(position).getHora())) {
                    if (day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY || day == Calendar.THURSDAY || day == Calendar.FRIDAY) {
                        Log.d("NUEVA HORA", "Nueva hora: " + idAlarm);
                        if (idAlarm >= 0 && idAlarm < 8) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Verde));
                        }
                        if (idAlarm >= 8 && idAlarm < 10) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm >= 10 && idAlarm < 14) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm >= 14 && idAlarm < 18) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                        if (idAlarm >= 18 && idAlarm < 22) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                        }
                        if (idAlarm >= 22 && idAlarm < 24) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    } else {
                        // Weekend current hour: text colour from the price band instead of the
                        // hour ranges.
                        if (valor > maxH) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Rojo));
                        } else if (valor < minH) {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Verde));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Verde));
                        } else {
                            layout_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            hora.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            precio.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                            kw.setTextColor(mContext.getResources().getColor(R.color.Amarillo));
                        }
                    }
                }
            }
            // A new listener is attached on each bind. It captures pos and custom_alarm and reads
            // the item only when tapped, so it acts on whatever element is at pos at that moment.
            custom_alarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ALARMA", "Valor al pulsar: " + values.get(pos).getAlarma());
                    // A positive alarma means an alarm was recorded for this item; zero or less
                    // opens the dialog to create one.
                    if (values.get(pos).getAlarma() > 0) {
                        Log.d("ALARMA", "Valor del ID: " + values.get(pos).getId());
                        // FLAG_NO_CREATE returns null unless a PendingIntent with this request
                        // code and an equal Intent exists. Extras are ignored when matching, so
                        // this finds the one made in the OK handler below.
                        if (PendingIntent.getBroadcast(mContext, values.get(pos).getId(), new Intent(mContext, CustomAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null) {
                            Log.d("ALARMA", "La alarma esta establecida y la quitamos");
                            // Clears the marker in the item and in Utils, then cancels the
                            // AlarmManager entry. getBroadcast with flags 0 returns the matching
                            // existing PendingIntent, so cancel removes that alarm. When no
                            // PendingIntent exists, none of this runs and the icon stays as it
                            // was.
                            custom_alarm.setImageResource(R.drawable.icon_bell_white);
                            values.get(pos).setAlarma(0);
                            utils.removeCustomAlarm(mContext, values.get(pos).getId());
                            Intent alarma = new Intent(mContext, CustomAlarmReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, values.get(pos).getId(), alarma, 0);
                            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pendingIntent);
                        }
                    } else {
                        LayoutInflater factory = LayoutInflater.from(mContext);
                        // Layout holding the EditText for the alarm message; it is inflated
                        // without a parent because the AlertDialog hosts it.
                        final View textEntryView = factory.inflate(R.layout.dialog, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setView(textEntryView);
                        final EditText editText = (EditText) textEntryView.findViewById(R.id.edittext);
                        // With setCancelable(false), back presses and outside taps don't close the
                        // dialog; only OK or Cancel does.
                        builder.setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        custom_alarm.setImageResource(R.drawable.icon_bell_azul);
                                        // Stores the tarifa as the alarm value, which is what the bell
                                        // check above compares against on the next bind.
                                        values.get(pos).setAlarma(tarifa);
                                        utils.setCustomAlarm(mContext, values.get(pos).getId(), tarifa, editText.getText().toString());
                                        // The receiver gets three extras: the price, the item id
                                        // and the message.
                                        Intent broadcastIntent = new Intent(mContext, CustomAlarmReceiver.class);
                                        broadcastIntent.putExtra("precio", values.get(pos).getPrecio());
                                        Log.d("LISTADAPTER", "Precio: " + values.get(pos).getPrecio());
                                        broadcastIntent.putExtra("id", values.get(pos).getId());
                                        // matches("") is true only for an empty entry, which then
                                        // sends the message "Alarma!".
                                        if (editText.getText().toString().matches("")) {
                                            broadcastIntent.putExtra("mensaje", "Alarma!");
                                        } else {
                                            broadcastIntent.putExtra("mensaje", editText.getText().toString());
                                        }
                                        // Default trigger time: today at the row's hour, with
                                        // minutes, seconds and milliseconds zeroed; hour 20 gives
                                        // today 20:00:00.000. AlarmManager delivers a trigger time
                                        // that has already passed right away.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(System.currentTimeMillis());
                                        SimpleDateFormat dt1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                                        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values.get(pos).getHora()));
                                        calendar.set(Calendar.MINUTE, 0);
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        Date date = null;
                                        try {
                                            // getDia must be in yyyyMMdd form. For hour "9" the
                                            // string is "<dia> 9:00:00" and the alarm is set for
                                            // 09:00:00 that day. If parsing fails, the default
                                            // set above is kept.
                                            date = dt1.parse(values.get(pos).getDia() + " " + values.get(pos).getHora() + ":" + "00" + ":" + "00");
                                            calendar.setTime(date);
                                        } catch (ParseException e) {
                                            Log.e("ERRORPARSE", "Error parse: " + e.toString());
                                        }
                                        // The request code is the item id, so each item has at
                                        // most one pending alarm. FLAG_UPDATE_CURRENT keeps an
                                        // existing PendingIntent for that id and replaces its
                                        // extras with the new price and message.
                                        PendingIntent broadcastIntentToAlarm = PendingIntent.getBroadcast(mContext,
                                                values.get(pos).getId(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                        // RTC_WAKEUP uses wall-clock time and wakes the device. On
                                        // newer Android versions set is inexact and the system may
                                        // delay the delivery.
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcastIntentToAlarm);
                                        Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + calendar.getTime() + " con ID: " + values.get(pos).getId());
                                    }
                                })

                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes the dialog without changing the item, Utils or
                                        // AlarmManager.
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
            // Shows the first seven characters of the price, so "0.1234567" becomes "0.12345". A
            // price string shorter than seven characters throws StringIndexOutOfBoundsException.
            precio.setText(values.get(position).getPrecio().substring(0, 7));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every element, including those with price "0" that bind no content.
        return values.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so each bind reuses them instead of
     * calling findViewById.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView hora, precio, kw;
        ImageView custom_alarm, alerta;
        CardView card_view;
        LinearLayout ll_clock, layout_item;
        View prioridad;
        Elementos item;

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
