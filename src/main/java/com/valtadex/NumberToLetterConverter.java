package com.valtadex;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Importe con letra, como se imprime en una factura: "OCHENTA Y SEIS MIL PESOS 90/100 M.N.".
 */
public class NumberToLetterConverter {

    private static final String[] UNIDADES = { "", "UN", "DOS", "TRES", "CUATRO", "CINCO",
            "SEIS", "SIETE", "OCHO", "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE",
            "QUINCE", "DIECISEIS", "DIECISIETE", "DIECIOCHO", "DIECINUEVE", "VEINTE",
            "VEINTIUN", "VEINTIDOS", "VEINTITRES", "VEINTICUATRO", "VEINTICINCO", "VEINTISEIS",
            "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE" };

    private static final String[] DECENAS = { "", "", "", "TREINTA", "CUARENTA", "CINCUENTA",
            "SESENTA", "SETENTA", "OCHENTA", "NOVENTA" };

    private static final String[] CENTENAS = { "", "CIENTO", "DOSCIENTOS", "TRESCIENTOS",
            "CUATROCIENTOS", "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS",
            "NOVECIENTOS" };

    /**
     * The amount is rounded half-up to cents. MXN gives "... PESOS xx/100 M.N.", USD gives
     * "... DOLARES xx/100 USD", and any other currency gives the words, "xx/100" and its code.
     * "UN" stays short before the currency ("VEINTIUN PESOS", "UN PESO").
     *
     * @param amount importe
     * @param moneda clave de la moneda (c_Moneda)
     * @return el importe con letra, en mayúsculas
     */
    public String Num2Text(Double amount, String moneda) {
        BigDecimal importe = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        long entero = importe.longValue();
        int centavos = importe.remainder(BigDecimal.ONE).movePointRight(2).intValue();

        String letras = entero == 0 ? "CERO" : convertir(entero);
        String fraccion = String.format("%02d/100", centavos);

        if ("MXN".equals(moneda)) {
            return letras + deMillones(entero) + (entero == 1 ? " PESO " : " PESOS ") + fraccion + " M.N.";
        } else if ("USD".equals(moneda)) {
            return letras + deMillones(entero) + (entero == 1 ? " DOLAR " : " DOLARES ") + fraccion + " USD";
        }
        return letras + " " + fraccion + " " + moneda;
    }

    /**
     * "UN MILLON DE PESOS", but "UN MILLON CIEN MIL PESOS".
     */
    private static String deMillones(long n) {
        return n > 0 && n % 1000000 == 0 ? " DE" : "";
    }

    private static String convertir(long n) {
        if (n >= 1000000) {
            long millones = n / 1000000;
            String texto = millones == 1 ? "UN MILLON" : convertir(millones) + " MILLONES";
            return n % 1000000 == 0 ? texto : texto + " " + convertir(n % 1000000);
        }
        if (n >= 1000) {
            long miles = n / 1000;
            // "UN MIL" se dice "MIL".
            String texto = miles == 1 ? "MIL" : centenas((int) miles) + " MIL";
            return n % 1000 == 0 ? texto : texto + " " + centenas((int) (n % 1000));
        }
        return centenas((int) n);
    }

    /**
     * 1 a 999.
     */
    private static String centenas(int n) {
        if (n == 100) {
            return "CIEN";
        }
        int c = n / 100;
        int resto = n % 100;
        String texto = CENTENAS[c];
        if (resto == 0) {
            return texto;
        }
        return (c == 0 ? "" : texto + " ") + decenas(resto);
    }

    /**
     * 1 a 99.
     */
    private static String decenas(int n) {
        if (n < 30) {
            return UNIDADES[n];
        }
        String texto = DECENAS[n / 10];
        return n % 10 == 0 ? texto : texto + " Y " + UNIDADES[n % 10];
    }
}
