package com.lanvivik.elpreciodelaluz;

/**
 * One hourly price row of the precios table: its _id, day (yyyyMMdd), two-digit hour, price text
 * and the tariff its custom alarm was set under (0 for none).
 */
public class Elementos {

    private int id;
    private String dia;
    private String hora;
    private String precio;
    private int alarma;

    public Elementos(int orden, int id, String dia, String hora, String precio, int alarma, int tarifa) {
        this.id = id;
        this.dia = dia;
        this.hora = hora;
        this.precio = precio;
        this.alarma = alarma;
    }

    public int getId() {
        return id;
    }

    public String getDia() {
        return dia;
    }

    public String getHora() {
        return hora;
    }

    public String getPrecio() {
        return precio;
    }

    public int getAlarma() {
        return alarma;
    }

    public void setAlarma(int alarma) {
        this.alarma = alarma;
    }
}
