package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

/**
 * Keeps the SIGAAImporter flow but overrides credit parsing and maps slot codes to clock times in
 * one-hour slots.
 */
public class UFRBImporter extends SIGAAImporter {

    private static final String TAG = "UFRBImporter";

    public UFRBImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFRB, callback, "https://sistemas.ufrb.edu.br", "https://sistemas.ufrb.edu.br/sigaa/");
    }

    /**
     * Takes the second token after splitting on whitespace and drops its first character and its
     * last two. For example, a token "(60h)" becomes "60". A blank cell gives "", so the caller
     * falls back to its default. Otherwise fewer than two tokens throws
     * ArrayIndexOutOfBoundsException. A token of two characters or fewer throws
     * StringIndexOutOfBoundsException. Leading whitespace makes the first token empty, which
     * shifts which token is read.
     */
    @Override
    protected String extractCreditos(String s) {
        if (s.trim().isEmpty()) {
            return "";
        }
        String creditosString = s.split("\\s++")[1];
        return creditosString.substring(1, creditosString.length() - 2);
    }

    @Override
    protected void extractManha(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Slot start is 06:00 plus hora hours, followed by a space. Any hora outside "1"–"6"
        // appends nothing.
        switch (hora) {
            case "1":
                horariosDesformatados.append("07:00").append(" ");
                break;
            case "2":
                horariosDesformatados.append("08:00").append(" ");
                break;
            case "3":
                horariosDesformatados.append("09:00").append(" ");
                break;
            case "4":
                horariosDesformatados.append("10:00").append(" ");
                break;
            case "5":
                horariosDesformatados.append("11:00").append(" ");
                break;
            case "6":
                horariosDesformatados.append("12:00").append(" ");
                break;
        }
        // ponto is minuto minus one, or -1 for anything else. The end is 08:00 plus ponto hours,
        // so hora "2" and minuto "4" give "08:00 11:00". A ponto of -1 matches no case and appends
        // no end.
        int ponto = 0;
        switch (minuto) {
            case "1":
                ponto = 0;
                break;
            case "2":
                ponto = 1;
                break;
            case "3":
                ponto = 2;
                break;
            case "4":
                ponto = 3;
                break;
            case "5":
                ponto = 4;
                break;
            case "6":
                ponto = 5;
                break;
            default:
                ponto = -1;
        }

        switch (ponto) {
            case 0:
                horariosDesformatados.append("08:00");
                break;
            case 1:
                horariosDesformatados.append("09:00");
                break;
            case 2:
                horariosDesformatados.append("10:00");
                break;
            case 3:
                horariosDesformatados.append("11:00");
                break;
            case 4:
                horariosDesformatados.append("12:00");
                break;
            case 5:
                horariosDesformatados.append("13:00");
                break;
        }
    }

    @Override
    protected void extractTarde(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Same mapping as the morning, shifted six hours. Start is 12:00 plus hora hours.
        switch (hora) {
            case "1":
                horariosDesformatados.append("13:00").append(" ");
                break;
            case "2":
                horariosDesformatados.append("14:00").append(" ");
                break;
            case "3":
                horariosDesformatados.append("15:00").append(" ");
                break;
            case "4":
                horariosDesformatados.append("16:00").append(" ");
                break;
            case "5":
                horariosDesformatados.append("17:00").append(" ");
                break;
            case "6":
                horariosDesformatados.append("18:00").append(" ");
                break;
        }
        int ponto = 0;
        switch (minuto) {
            case "1":
                ponto = 0;
                break;
            case "2":
                ponto = 1;
                break;
            case "3":
                ponto = 2;
                break;
            case "4":
                ponto = 3;
                break;
            case "5":
                ponto = 4;
                break;
            case "6":
                ponto = 5;
                break;
            default:
                ponto = -1;
        }

        // End is 14:00 plus ponto hours. For example, hora "1" and minuto "6" give "13:00 19:00".
        switch (ponto) {
            case 0:
                horariosDesformatados.append("14:00");
                break;
            case 1:
                horariosDesformatados.append("15:00");
                break;
            case 2:
                horariosDesformatados.append("16:00");
                break;
            case 3:
                horariosDesformatados.append("17:00");
                break;
            case 4:
                horariosDesformatados.append("18:00");
                break;
            case 5:
                horariosDesformatados.append("19:00");
                break;
        }
    }

    @Override
    protected void extractNoite(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Night slots are offset by half an hour and there are only five. "6" appends nothing,
        // unlike the morning and afternoon.
        switch (hora) {
            case "1":
                horariosDesformatados.append("18:30").append(" ");
                break;
            case "2":
                horariosDesformatados.append("19:30").append(" ");
                break;
            case "3":
                horariosDesformatados.append("20:30").append(" ");
                break;
            case "4":
                horariosDesformatados.append("21:30").append(" ");
                break;
            case "5":
                horariosDesformatados.append("22:30").append(" ");
                break;
        }
        int ponto = 0;
        switch (minuto) {
            case "1":
                ponto = 0;
                break;
            case "2":
                ponto = 1;
                break;
            case "3":
                ponto = 2;
                break;
            case "4":
                ponto = 3;
                break;
            case "5":
                ponto = 4;
                break;
            default:
                ponto = -1;
        }

        // End is 19:30 plus ponto hours, so the last slot ends at 23:30.
        switch (ponto) {
            case 0:
                horariosDesformatados.append("19:30");
                break;
            case 1:
                horariosDesformatados.append("20:30");
                break;
            case 2:
                horariosDesformatados.append("21:30");
                break;
            case 3:
                horariosDesformatados.append("22:30");
                break;
            case 4:
                horariosDesformatados.append("23:30");
                break;
        }
    }

}
