/*
 * Runs the app's notification settings screen and turns each toggle into scheduled or cancelled
 * one-shot alarm broadcasts. onCreate loads the preference layout, initUI binds the widgets and
 * fills their summaries, and per-preference listeners then react to changes. The expensive-hour
 * and cheap-hour toggles scan today's price list for the highest or lowest hour. The peak toggle
 * uses fixed hours of 10:00 and 18:00 on weekdays. An alarm is set only if its hour lies inside
 * the user's start–end window and is still ahead today. Whether an alarm already exists is probed
 * with PendingIntent.FLAG_NO_CREATE against fixed request codes, and the context stored on attach
 * is used throughout.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Settings fragment; every listener returns true, so the framework persists each new value after
 * the listener's side effects run.
 */
public class OpcionesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Request codes that tell the PendingIntents apart: an existing alarm is found again only by
     * reusing the same code with an intent for the same receiver class.
     */
    private int ID_ALARMA_UPDATE = 1;
    private int ID_ALARMA_BARATA = 2;
    private int ID_ALARMA_CARA = 3;
    private int ID_ALARMA_VALLE = 4;
    private int ID_ALARMA_LLANO = 5;
    private int ID_ALARMA_PUNTA_1 = 6;
    private int ID_ALARMA_PUNTA_2 = 7;

    /**
     * Set in onAttachToContext; the fragment lifecycle attaches before onCreate, so it is
     * available when initUI and the listeners use it.
     */
    private Context mContext;

    /**
     * Same store that initUI reads at startup and onBackPressed reads later.
     */
    private SharedPreferences sp;

    private ListPreference tarifa, pref_led_barata, pref_led_cara, pref_led_custom;
    private RingtonePreference pref_tono, pref_tono_custom;
    private TimePreference pref_inicio, pref_fin;
    private CheckBoxPreference notificacion, pref_barata, pref_cara, pref_vib_barata, pref_vib_cara, pref_punta, pref_llano;

    /**
     * Today's price entries, refetched each time the expensive or cheap toggle is switched on;
     * both listeners overwrite this one field.
     */
    private List<Elementos> list_hoy;

    private Utils utils = new Utils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferencias);

        // Captured before initUI so that defaults and summaries are read from the store backing
        // this preference screen.
        sp = getPreferenceScreen().getSharedPreferences();

        // Must run before the listeners below are attached, because it assigns every preference
        // field they dereference.
        initUI(sp);

        // Master switch: it enables or disables the dependent entries, and on disable it also
        // tears down the expensive and cheap alarms.
        notificacion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Log.d("PREFERENCES", "Nuevo valor: "+o);
                // A CheckBoxPreference delivers its new state as a Boolean, so this unboxing cast
                // holds for this listener.
                if((boolean)o) {
                    pref_cara.setEnabled(true);
                    pref_vib_cara.setEnabled(true);
                    pref_barata.setEnabled(true);
                    pref_vib_barata.setEnabled(true);
                    pref_tono.setEnabled(true);
                    pref_inicio.setEnabled(true);
                    pref_fin.setEnabled(true);
                    pref_led_cara.setEnabled(true);
                    pref_led_barata.setEnabled(true);
                    pref_punta.setEnabled(true);
                }else{
                    pref_cara.setEnabled(false);
                    pref_vib_cara.setEnabled(false);
                    pref_barata.setEnabled(false);
                    pref_vib_barata.setEnabled(false);
                    pref_tono.setEnabled(false);
                    pref_inicio.setEnabled(false);
                    pref_fin.setEnabled(false);
                    pref_led_cara.setEnabled(false);
                    pref_led_barata.setEnabled(false);
                    pref_punta.setEnabled(false);

                    // Cancelamos las alarmas de horas barata y cara si estaban activas

                    // HORA CARA
                    Intent intent = new Intent(mContext, AlarmReceiverCara.class);
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this
                    // only probes and never creates one; matching ignores extras, so a bare intent
                    // finds the alarm that was set with a price extra.
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent, PendingIntent.FLAG_NO_CREATE);

                    boolean alarmUp = (sender != null);

                    if (alarmUp) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA CARA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        // Cancelling the PendingIntent itself, not just the alarm, makes the next
                        // FLAG_NO_CREATE probe return null, so the toggles see the alarm as gone
                        // and can set it again.
                        sender.cancel();
                    }

                    // HORA BARATA
                    intent = new Intent(mContext, AlarmReceiver.class);
                    sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    if (alarmUp) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA BARATA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }

                    // Both stored tariff codes drop to 0 so the summaries below show the
                    // switched-off state; the checkboxes themselves keep their checked values.
                    utils.setNotificacionCaraTarifa(mContext, 0);
                    utils.setNotificacionBarataTarifa(mContext, 0);

                    pref_cara.setSummary(utils.getTarifaNombre(utils.getNotificacionCaraTarifa(mContext)));
                    pref_barata.setSummary(utils.getTarifaNombre(utils.getNotificacionBarataTarifa(mContext)));
                }
                return true;
            }
        });

        // Expensive-hour toggle: on enable it stores tariff code 1 and schedules one alarm at
        // today's priciest hour if none is pending; on disable it cancels that alarm.
        pref_cara.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Comprobamos si la alarma para avisar de la hora cara está activa
                Intent intent;
                PendingIntent sender;
                boolean alarmUp;

                if((boolean)o){
                    // Notificación activada
                    list_hoy = utils.getDatosFromTarifa(mContext, 1, true);

                    // Uses the same code 1 that was used to fetch list_hoy, and the summary is
                    // then read back from storage rather than from this literal.
                    utils.setNotificacionCaraTarifa(mContext, 1);

                    pref_cara.setSummary(utils.getTarifaNombre(utils.getNotificacionCaraTarifa(mContext)));

                    intent = new Intent(mContext, AlarmReceiverCara.class);
                    // If an alarm with this request code is still pending, the branch below is
                    // skipped and the existing alarm keeps its time and price.
                    sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    if(alarmUp){
                        Log.d("ALARMMANAGERCARA", "Alarma cara ya activa");

                    }else {
                        // Configuramos una alarma para hoy con los precios de hoy,
                        // solo si la hora más cara no ha pasado aún
                        String hora_cara = list_hoy.get(0).getHora();
                        // Expects at least one entry, since the first element seeds the maximum
                        // before the loop starts.
                        double precio_cara = Double.parseDouble(list_hoy.get(0).getPrecio());

                        // Calculamos el valor más caro del día
                        for (int i = 1; i < list_hoy.size(); i++) {
                            double aux = Double.parseDouble(list_hoy.get(i).getPrecio());
                            // The strict comparison keeps the earliest of tied hours; prices 0.10,
                            // 0.15, 0.15 at hours 18, 20, 21 give hour 20.
                            if(aux > precio_cara){
                                hora_cara = list_hoy.get(i).getHora();
                                precio_cara = aux;
                            }
                        }

                        // The hour string must parse as a whole number between 0 and 23 to be
                        // usable with HOUR_OF_DAY below.
                        int hora_aux_cara = Integer.valueOf(hora_cara);

                        // Mandamos el precio al Receiver
                        intent = new Intent(mContext, AlarmReceiverCara.class);
                        // The receiver gets the price as a double extra under the key "precio".
                        intent.putExtra("precio", precio_cara);

                        Calendar cal = Calendar.getInstance();
                        Calendar cal2 = (Calendar) cal.clone();

                        // The current hour as 0–23, taken from the same instant that cal2 was
                        // cloned from.
                        int actual = Integer.valueOf(new SimpleDateFormat("HH").format(cal.getTime()));

                        // The window bounds are stored as "HH:mm", and removing the colon turns
                        // them into HHmm integers: "08:00" becomes 800 and "23:00" becomes 2300.
                        int desde = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int hasta = Integer.valueOf(utils.getFin(mContext).replace(":", ""));

                        // Scales the whole hour to the same HHmm form; hour 20 becomes 2000, which
                        // passes 800 <= 2000 <= 2300, while hour 6 gives 600 and is rejected.
                        int hora_cara_comparacion = hora_aux_cara*100;
                        if ((hora_cara_comparacion >= desde) && (hora_cara_comparacion <= hasta)) {
                            Log.d("ALARMMANAGER", "La hora " + hora_cara_comparacion + " es mayor que " + desde + " y menor que " + hasta);

                            // Only an hour strictly later than now is scheduled: at 20:30 a peak
                            // at hour 20 is skipped, and no alarm is ever carried over to
                            // tomorrow.
                            if (actual < hora_aux_cara) {

                                cal2.setTimeInMillis(System.currentTimeMillis());
                                // The alarm time is today at hh:00:00.000, with the smaller fields
                                // zeroed so that it fires on the hour.
                                cal2.set(Calendar.HOUR_OF_DAY, hora_aux_cara);
                                cal2.set(Calendar.MINUTE, 0);
                                cal2.set(Calendar.SECOND, 0);
                                cal2.set(Calendar.MILLISECOND, 0);

                                // FLAG_UPDATE_CURRENT creates the PendingIntent, or replaces the
                                // extras of an existing one, so the receiver sees this price.
                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                // RTC_WAKEUP counts wall-clock time and wakes the device; set()
                                // fires once, and on API 19 and up the system may deliver it
                                // somewhat late.
                                am.set(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), sender);
                                Log.d("ALARMMANAGER", "Establecemos alarmanager HORA CARA con valor: " + cal2.getTime()+" - Millis: "+cal2.getTimeInMillis());
                            } else {
                                Log.d("ALARMMANAGER", "No establecemos alarma CARA");
                            }
                        }else {
                            Log.d("ALARMMANAGER", "La hora " + hora_cara_comparacion + " es menor que " + desde + " o mayor que " + hasta);
                            Log.d("ALARMMANAGER", "No establecemos alarma CARA");

                        }
                    }
                }else{
                    // Cancelamos la alarma si estaba activa
                    intent = new Intent(mContext, AlarmReceiverCara.class);
                    // Disabling only cancels; the stored expensive-hour tariff code is left as it
                    // is in this branch.
                    sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    if (alarmUp) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA CARA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }
                }
                return true;
            }
        });

        // Cheap-hour toggle: the same flow as the expensive one, with the AlarmReceiver class,
        // request code 2 and a minimum search.
        pref_barata.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Comprobamos si la alarma para avisar de la hora barata está activa
                Intent intent;
                PendingIntent sender;
                boolean alarmUp;

                if((boolean)o){
                    // Notificación activada
                    list_hoy = utils.getDatosFromTarifa(mContext, 1, true);

                    utils.setNotificacionBarataTarifa(mContext, 1);

                    pref_barata.setSummary(utils.getTarifaNombre(utils.getNotificacionBarataTarifa(mContext)));

                    intent = new Intent(mContext, AlarmReceiver.class);
                    sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    if(alarmUp){
                        Log.d("RESULT", "Alarma hora barata ya activa");
                    }else {
                        // Configuramos una alarma para hoy con los precios de hoy,
                        // solo si la hora más barata no ha pasado aún
                        String hora_barata = list_hoy.get(0).getHora();
                        double precio_barata = Double.parseDouble(list_hoy.get(0).getPrecio());

                        // Calculamos el valor más barato del día
                        for (int i = 1; i < list_hoy.size(); i++) {
                            double aux = Double.parseDouble(list_hoy.get(i).getPrecio());
                            // The strict less-than keeps the earliest of tied cheapest hours;
                            // prices 0.09, 0.07, 0.07 at hours 2, 4, 5 give hour 4.
                            if(aux < precio_barata){
                                hora_barata = list_hoy.get(i).getHora();
                                precio_barata = aux;
                            }
                        }

                        int hora_aux_barata = Integer.valueOf(hora_barata);

                        // Mandamos el precio al Receiver
                        intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("precio", precio_barata);

                        Calendar cal = Calendar.getInstance();
                        Calendar cal2 = (Calendar) cal.clone();

                        int actual = Integer.valueOf(new SimpleDateFormat("HH").format(cal.getTime()));

                        int desde = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int hasta = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                        // Hour 4 becomes 400, which falls below a default start of 800, so under
                        // the default window the early-morning cheapest hours are not scheduled.
                        int hora_barata_comparacion = hora_aux_barata*100;

                        if(hora_barata_comparacion >= desde && hora_barata_comparacion <= hasta){
                            Log.d("ALARMMANAGER","La hora "+hora_barata_comparacion+" es mayor o igual que "+desde+" y menor o igual que "+hasta);

                            // An hour equal to the current hour counts as already passed and is
                            // skipped.
                            if(actual < hora_aux_barata){

                                cal2.setTimeInMillis(System.currentTimeMillis());
                                cal2.set(Calendar.HOUR_OF_DAY, hora_aux_barata);
                                cal2.set(Calendar.MINUTE, 0);
                                cal2.set(Calendar.SECOND, 0);
                                cal2.set(Calendar.MILLISECOND, 0);

                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                    am.set(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), sender);
                                    Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + cal2.getTime());
                            }else {
                                Log.d("ALARMMANAGER", "NO establecemos alarmanager BARATA");
                            }
                        }else {
                            Log.d("ALARMMANAGER", "La hora " + hora_barata_comparacion + " es menor que " + desde + " o mayor que " + hasta);
                            Log.d("ALARMMANAGER", "No establecemos alarma BARATA");
                        }
                    }
                }else{
                    // Cancelamos la alarma si estaba activa
                    intent = new Intent(mContext, AlarmReceiver.class);
                    sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    if (alarmUp) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA BARATA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }
                }
                return true;
            }
        });

        // Peak-hour toggle: it schedules up to two alarms, at 10:00 and 18:00, under request codes
        // 6 and 7, both aimed at AlarmReceiverPunta.
        pref_punta.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean alarmUp;

                if((boolean)o){
                    // Notificación activada
                    utils.setNotificacionPunta(mContext, true);

                    // Comprobamos si la hora punta está activa
                    Intent intent = new Intent(mContext, AlarmReceiverPunta.class);
                    // Each fixed hour has its own request code, so the two alarms are probed
                    // separately and can exist independently.
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_1, intent, PendingIntent.FLAG_NO_CREATE);

                    alarmUp = (sender != null);

                    Intent intent2 = new Intent(mContext, AlarmReceiverPunta.class);
                    PendingIntent sender2 = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_2, intent2, PendingIntent.FLAG_NO_CREATE);

                    boolean alarmUp2 = (sender2 != null);

                    int desde = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                    int hasta = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                    // Hour of day 0–23, the same range as the "HH" formatting used by the other
                    // toggles.
                    int actual = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // On a weekend the enabled flag is still stored, but no alarms are set.
                    if(utils.getDiaFinDeSemanaHoy()){
                        // Fin de semana: no establecemos alarmas de horas punta
                        Log.d("RESULT", "Es fin de semana");
                    }else {
                        // Rescheduling happens unless both alarms are pending; if only one exists,
                        // both are set again, and FLAG_UPDATE_CURRENT reuses the existing one.
                        if (alarmUp && alarmUp2) {
                            // Alarma activa
                            Log.d("RESULT", "Alarma horas punta ya activa");
                        } else {
                            // Estableceremos 2 alarmas, una a las 10 y otra a las 18
                            intent = new Intent(mContext, AlarmReceiverPunta.class);

                            // The fixed hours go through the same window test in HHmm form: 1000
                            // is 10:00 and 1800 is 18:00. Like the other alarms, only an hour
                            // still ahead today is scheduled.
                            if (1000 >= desde && 1000 <= hasta && actual < 10) { // 10:00h
                                Log.d("ALARMMANAGER", "La hora 1000 es mayor o igual que " + desde + " y menor o igual que " + hasta);

                                Calendar cal = Calendar.getInstance();

                                cal.setTimeInMillis(System.currentTimeMillis());
                                cal.set(Calendar.HOUR_OF_DAY, 10);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                // Both alarms share one intent, and only the request code (6 or 7)
                                // keeps them as two separate PendingIntents, so one does not
                                // replace the other.
                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

                                Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + cal.getTime());
                            } else {
                                Log.d("ALARMMANAGER", "La hora 1000 es menor que " + desde + " o mayor que " + hasta);
                                Log.d("ALARMMANAGER", "No establecemos alarma PUNTA");
                            }

                            if (1800 >= desde && 1800 <= hasta && actual < 18) { // 1800h
                                Log.d("ALARMMANAGER", "La hora 1800 es mayor o igual que " + desde + " y menor o igual que " + hasta);

                                Calendar cal = Calendar.getInstance();

                                cal.setTimeInMillis(System.currentTimeMillis());
                                cal.set(Calendar.HOUR_OF_DAY, 18);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

                                Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + cal.getTime());
                            } else {
                                Log.d("ALARMMANAGER", "La hora 1800 es menor que " + desde + " o mayor que " + hasta);
                                Log.d("ALARMMANAGER", "No establecemos alarma PUNTA");
                            }
                        }
                    }
                }else{
                    // Alarmas desactivadas -> Cancelamos las alarmas si estaban activas
                    utils.setNotificacionPunta(mContext, false);

                    // Each of the two alarms is probed and cancelled on its own, because either
                    // one may be absent, for example after the 10:00 alarm was skipped.
                    Intent intent = new Intent(mContext, AlarmReceiverPunta.class);
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_1, intent, PendingIntent.FLAG_NO_CREATE);

                    boolean alarmUp1 = (sender != null);

                    if (alarmUp1) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA PUNTA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }

                    Intent intent2 = new Intent(mContext, AlarmReceiverPunta.class);
                    PendingIntent sender2 = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_2, intent2, PendingIntent.FLAG_NO_CREATE);

                    boolean alarmUp2 = (sender2 != null);

                    if (alarmUp2) {
                        Log.d("ALARMMANAGER", "Cancelamos alarm Manager HORA PUNTA");
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender2);
                        sender2.cancel();
                    }
                }
                return true;
            }
        });

        // A TimePreference value arrives as "HH:mm" text; it is split into hour and minute parts
        // for the summary formatter.
        pref_inicio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String[] horas = o.toString().split(":");
                pref_inicio.setSummary(utils.getHoraPref(horas));
                return true;
            }
        });
        pref_fin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String[] horas = o.toString().split(":");
                pref_fin.setSummary(utils.getHoraPref(horas));
                return true;
            }
        });

        // The list value is a numeric string, and it is parsed to an int before it is mapped to a
        // display name for the summary.
        pref_led_barata.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pref_led_barata.setSummary(utils.getColorLedString(Integer.valueOf(o.toString())));
                return true;
            }
        });
        pref_led_cara.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pref_led_cara.setSummary(utils.getColorLedString(Integer.valueOf(o.toString())));
                return true;
            }
        });
        pref_led_custom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pref_led_custom.setSummary(utils.getColorLedString(Integer.valueOf(o.toString())));
                return true;
            }
        });

        // The new value is the chosen ringtone's URI as a string, resolved to a readable name for
        // the summary.
        pref_tono.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pref_tono.setSummary(utils.getRingtoneName(getActivity(), o.toString()));
                return true;
            }
        });

        pref_tono_custom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pref_tono_custom.setSummary(utils.getRingtoneName(getActivity(), o.toString()));
                return true;
            }
        });
    }

    /**
     * Looks up every preference by key, writes the initial summaries from stored values and
     * applies the master switch's enabled state. It has to run before any listener is registered.
     */
    private void initUI(SharedPreferences sharedPreferences) {
        // Defaults to false, so on first run the dependent entries start out disabled.
        boolean notificaciones = sharedPreferences.getBoolean("pref_enable_notificaciones", false);
        pref_cara = (CheckBoxPreference) findPreference("pref_cara");
        // Summaries come from the stored tariff codes, the same values the listeners write, so the
        // screen reopens showing the last state.
        pref_cara.setSummary(utils.getTarifaNombre(utils.getNotificacionCaraTarifa(mContext)));
        pref_vib_cara = (CheckBoxPreference) findPreference("pref_vib_cara");
        pref_barata = (CheckBoxPreference) findPreference("pref_barata");
        pref_barata.setSummary(utils.getTarifaNombre(utils.getNotificacionBarataTarifa(mContext)));
        pref_vib_barata = (CheckBoxPreference) findPreference("pref_vib_barata");

        pref_led_barata = (ListPreference) findPreference("pref_led_barata");
        // The stored value must be a numeric string, because it goes through Integer.valueOf.
        pref_led_barata.setSummary(utils.getColorLedString(Integer.valueOf(sharedPreferences.getString("pref_led_barata", "Verde"))));
        pref_led_cara = (ListPreference) findPreference("pref_led_cara");
        pref_led_cara.setSummary(utils.getColorLedString(Integer.valueOf(sharedPreferences.getString("pref_led_cara", "Rojo"))));
        pref_led_custom = (ListPreference) findPreference("pref_led_custom");
        pref_led_custom.setSummary(utils.getColorLedString(Integer.valueOf(sharedPreferences.getString("pref_led_custom", "Amarillo"))));

        notificacion = (CheckBoxPreference) findPreference("pref_enable_notificaciones");
        pref_inicio = (TimePreference) findPreference("pref_inicio");
        // A start time stored as "08:00" is split into ["08", "00"] and then formatted for
        // display.
        pref_inicio.setSummary(utils.getHoraPref(sharedPreferences.getString("pref_inicio", "08:00").split(":")));
        pref_fin = (TimePreference) findPreference("pref_fin");
        pref_fin.setSummary(utils.getHoraPref(sharedPreferences.getString("pref_fin", "23:00").split(":")));
        pref_tono = (RingtonePreference) findPreference("pref_tono");
        pref_tono_custom = (RingtonePreference) findPreference("pref_tono_custom");
        pref_punta = (CheckBoxPreference) findPreference("pref_punta");

        // With no ringtone stored, or one that cannot be resolved, the summary falls back to the
        // literal "Ninguno" instead of a looked-up name.
        if(utils.getRingtone(getActivity())!=null) {
            pref_tono.setSummary(utils.getRingtoneName(getActivity(), sharedPreferences.getString("pref_tono", null)));
        }else{
            pref_tono.setSummary("Ninguno");
        }

        if(utils.getRingtone_custom(getActivity())!=null) {
            pref_tono_custom.setSummary(utils.getRingtoneName(getActivity(), sharedPreferences.getString("pref_tono_custom", null)));
        }else{
            pref_tono_custom.setSummary("Ninguno");
        }

        // Mirrors the master listener's enable set; the custom LED and custom tone entries are
        // outside this set and stay enabled either way.
        if(notificaciones){
            pref_cara.setEnabled(true);
            pref_vib_cara.setEnabled(true);
            pref_barata.setEnabled(true);
            pref_vib_barata.setEnabled(true);
            pref_tono.setEnabled(true);
            pref_inicio.setEnabled(true);
            pref_fin.setEnabled(true);
            pref_led_cara.setEnabled(true);
            pref_led_barata.setEnabled(true);
            pref_punta.setEnabled(true);
        }else{
            pref_cara.setEnabled(false);
            pref_vib_cara.setEnabled(false);
            pref_barata.setEnabled(false);
            pref_vib_barata.setEnabled(false);
            pref_tono.setEnabled(false);
            pref_inicio.setEnabled(false);
            pref_fin.setEnabled(false);
            pref_led_cara.setEnabled(false);
            pref_led_barata.setEnabled(false);
            pref_punta.setEnabled(false);
        }
    }

    /**
     * Empty; all reactions to changes happen in the per-preference listeners registered in
     * onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Not a Fragment callback; it reads the saved start and end times, formats both and passes
     * them as a pair, start first, to utils.checkTime.
     */
    public void onBackPressed(){
        // The default here is "8:00", without the leading zero that initUI uses; both split into a
        // two-part array.
        String[] hora_inicio = sp.getString("pref_inicio", "8:00").split(":");
        String[] hora_fin = sp.getString("pref_fin", "23:00").split(":");
        String[] horas = new String[]{utils.getHoraPref(hora_inicio), utils.getHoraPref(hora_fin)};

        utils.checkTime(horas);
    }

    /**
     * On API 23 and up the framework calls this variant, so the context is stored here.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * On API levels below 23 only this variant is called
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // On API 23 and up the Context variant has already stored the context, so this guard
        // limits storing it here to older platforms.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * The single place mContext is assigned, and both attach paths funnel into it.
     */
    protected void onAttachToContext(Context context) {
        this.mContext = context;
    }
}
