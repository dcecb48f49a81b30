package com.lanvivik.elpreciodelaluz;

/**
 * An hour and its price, as Utils.getHoraBarata and getHoraCara return them.
 */
public class HoraValor {

    private String hora;
    private String precio;

    public HoraValor(String hora, String precio) {
        this.hora = hora;
        this.precio = precio;
    }

    public String getHora() {
        return hora;
    }

    public String getPrecio() {
        return precio;
    }
}
