/*
 * Estimates what an appliance costs to run at the current hour's electricity price. onCreate loads
 * this hour's general, night and electric-car tariffs from the precios table and fills the price
 * spinner. Three spinners then feed shared fields: the period spinner sets the day multiplier, the
 * price spinner copies a tariff into precio_actual, and the appliance spinner writes a typical
 * wattage into the watts field. The Calcular button combines these fields, so its result depends
 * on which selections have fired before the tap.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Calculadora extends AppCompatActivity {
	/**
	 * Static, so the handle and list outlive one activity instance; the handle is closed again
	 * before onCreate finishes.
	 */
	static SQLiteDatabase db;
	static List<Elementos> hoy = new ArrayList<Elementos>();

	//Herramientas usadas
	Button calcular;
	TextView coste_text;
	EditText impuesto_edit, vatio_edit, edit_horas;
	Spinner periodo_spinner, precio_spinner, electro_spinner;
	BDHelper bdhelper;
	Toolbar toolbar;

	//Vars globales	
	int periodo = 0;
	int vatios_electro = 0;
	/**
	 * Set only by the price spinner. Like periodo it starts at 0, and while either is 0 the
	 * computed cost is 0.
	 */
	float precio_actual;
	/**
	 * These stay 0 when no row exists for the current day and hour.
	 */
	float tarifa_general = 0, tarifa_noctura = 0, tarifa_coche_electrico = 0;
	
	//Diferente clase
	Utils utils = new Utils();
	
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculadora);

		periodo_spinner = (Spinner) findViewById(R.id.spin_periodo);
		precio_spinner = (Spinner) findViewById(R.id.spin_precio);
		electro_spinner = (Spinner) findViewById(R.id.spin_electro);
		vatio_edit = (EditText) findViewById(R.id.edit_vatio);
		edit_horas = (EditText) findViewById(R.id.edit_horas);
		impuesto_edit = (EditText) findViewById(R.id.edit_impuestos);
		coste_text = (TextView) findViewById(R.id.text_coste);
		calcular = (Button) findViewById(R.id.boton_calcular);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mContext = this;
		
		edit_horas.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		vatio_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// finally change the color
			window.setStatusBarColor(getResources().getColor(R.color.ColorPrimary));
		}
		
		// BDHelper opens its DATABASE_VERSION whatever number is passed, running the onUpgrade
		// steps on older files.
		bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);
		db = bdhelper.getReadableDatabase();
		
		//Control de precios
		Calendar c = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// dia is keyed as yyyyMMdd text, the same form the table stores.
		String sqldiaex = sdf.format(c.getTime());

		SimpleDateFormat sdf2 = new SimpleDateFormat("HH");
		int horaex = Integer.valueOf(sdf2.format(c.getTime()));
		String sqlhoraexotra = String.valueOf(horaex);
		// The hour is parsed to an int and padded again to two digits to match the stored hora, so
		// 7 becomes "07" and 14 stays "14".
		if (horaex < 10) {
			sqlhoraexotra = "0" + sqlhoraexotra;
		}

		String sql = "SELECT general, nocturna, coche_electrico FROM precios WHERE dia = '"
				+ sqldiaex + "' and hora ='" + sqlhoraexotra + "'";
		Log.d("CALCULADORA", "SQL: "+sql);
		
		Cursor c2 = db.rawQuery(sql, null);
		
		hoy.clear();
		// Only the first matching row is read; with no match the three tariffs keep their 0
		// defaults.
		if (c2.moveToFirst()) {
			//Tomamos los precios del primer registro
			tarifa_general = Float.valueOf(c2.getString(0));
			tarifa_noctura = Float.valueOf(c2.getString(1));
			tarifa_coche_electrico = Float.valueOf(c2.getString(2));	
		}
		c2.close();
		// The prices are already copied into fields, so the helper and database are not needed
		// after this point.
		bdhelper.close();
		db.close();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow simply finishes this activity.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

		String tarifa_texto = String.valueOf(tarifa_general);
		List<String> precio_horas_lista = new ArrayList<String>();
		// The label truncates the tariff to five characters with a decimal comma, so 0.1234 shows
		// "0,123". This list has a single entry, so only position 0 can be selected.
		precio_horas_lista.add("Tarifa general ("
				+ tarifa_texto.substring(0, Math.min(5, tarifa_texto.length())).replace(".", ",")
				+ " €/kWh)");

		ArrayAdapter<String> adaptador_precio_horas = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				precio_horas_lista);
		adaptador_precio_horas
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		precio_spinner.setAdapter(adaptador_precio_horas);
		
		toolbar.setTitleTextColor(Color.WHITE);

		//Click del boton
		calcular.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // matches("") is true only for an empty field; blanks or other text go on to the
                // parse below.
                if (vatio_edit.getText().toString().matches("") || edit_horas.getText().toString().matches("")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Por favor, rellene todos los campos")
                            .setTitle("Información")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {

                    // The cost is days × watts × €/kWh × hours ÷ 1000. For example, 1 × 900 × 0.12
                    // × 2 / 1000 = 0.216 €, and 30 days gives 6.48 €. The " W" suffix added by the
                    // appliance spinner is stripped and a decimal comma read as a point. Any other
                    // text in these fields is not a number and is reported.
                    float coste2;
                    try {
                        coste2 = periodo * Float.valueOf(vatio_edit.getText().toString().replace(" W", "").replace(",", "."))
                                * precio_actual * Float.valueOf(edit_horas.getText().toString().replace(",", ".")) / 1000;
                    } catch (NumberFormatException e) {
                        new AlertDialog.Builder(mContext).setMessage("Introduzca un número válido")
                                .setTitle("Información").setPositiveButton("OK", null).show();
                        return;
                    }

                    String coste_texto = String.valueOf(coste2);
                    // The cost is truncated to five characters, not rounded, with a decimal comma:
                    // 0.216 shows "0,216€" and 12.3456 shows "12,34€".
                    coste_text.setText(coste_texto.substring(0, Math.min(5, coste_texto.length())).replace(".", ",") + "€");
                }
            }
        });

		periodo_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 both count one day, and 2, 3 and 4 scale to 7, 30 and 365
				// days. Any other position leaves periodo unchanged.
				switch (position) {
				case 0:
					periodo = 1;
					break;
				case 1:
					periodo = 1;
					break;
				case 2:
					periodo = 7;
					break;
				case 3:
					periodo = 30;
					break;
				case 4:
					periodo = 365;
					break;
				}
				// Every period change resets hours to 1, discarding whatever the user typed.
				edit_horas.setText("1");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		precio_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Copies the chosen tariff for the button handler. Positions 1 and 2 map the night
				// and electric-car tariffs.
				switch (position) {
				case 0:
					precio_actual = tarifa_general;
					break;
				case 1:
					precio_actual = tarifa_noctura;
					break;
				case 2:
					precio_actual = tarifa_coche_electrico;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});

		electro_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Typical wattages by list position, so this order must follow the spinner's
				// entries. Positions past 20 keep the previous wattage.
				switch (position) {
				case 0:
					vatios_electro = 900;
					break;
				case 1:
					vatios_electro = 1000;
					break;
				case 2:
					vatios_electro = 600;
					break;
				case 3:
					vatios_electro = 600;
					break;
				case 4:
					vatios_electro = 1100;
					break;
				case 5:
					vatios_electro = 1000;
					break;
				case 6:
					vatios_electro = 2200;
					break;
				case 7:
					vatios_electro = 1800;
					break;
				case 8:
					vatios_electro = 1200;
					break;
				case 9:
					vatios_electro = 370;
					break;
				case 10:
					vatios_electro = 60;
					break;
				case 11:
					vatios_electro = 950;
					break;
				case 12:
					vatios_electro = 980;
					break;
				case 13:
					vatios_electro = 1200;
					break;
				case 14:
					vatios_electro = 220;
					break;
				case 15:
					vatios_electro = 220;
					break;
				case 16:
					vatios_electro = 90;
					break;
				case 17:
					vatios_electro = 1000;
					break;
				case 18:
					vatios_electro = 825;
					break;
				case 19:
					vatios_electro = 125;
					break;
				case 20:
					vatios_electro = 150;
					break;
				}

				// Shown as, for example, "900 W"; the button handler strips the " W" again before
				// parsing.
				vatio_edit.setText(String.valueOf(vatios_electro) + " W");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

        mContext = this;
	}
}
