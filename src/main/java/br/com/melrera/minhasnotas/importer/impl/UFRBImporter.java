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
    protected String extractCreditos(String text) {
        if (text.trim().isEmpty()) {
            return "";
        }
        String creditosString = text.split("\\s++")[1];
        return creditosString.substring(1, creditosString.length() - 2);
    }

    @Override
    protected void extractManha(StringBuilder builder, String inicio, String fim) {
        // Slot start is 06:00 plus inicio hours, followed by a space. Any inicio outside "1"–"6"
        // appends nothing.
        switch (inicio) {
            case "1":
                builder.append("07:00").append(" ");
                break;
            case "2":
                builder.append("08:00").append(" ");
                break;
            case "3":
                builder.append("09:00").append(" ");
                break;
            case "4":
                builder.append("10:00").append(" ");
                break;
            case "5":
                builder.append("11:00").append(" ");
                break;
            case "6":
                builder.append("12:00").append(" ");
                break;
        }
        // indiceFim is fim minus one, or -1 for anything else. The end is 08:00 plus indiceFim hours,
        // so inicio "2" and fim "4" give "08:00 11:00". An indiceFim of -1 matches no case and appends
        // no end.
        int indiceFim = 0;
        switch (fim) {
            case "1":
                indiceFim = 0;
                break;
            case "2":
                indiceFim = 1;
                break;
            case "3":
                indiceFim = 2;
                break;
            case "4":
                indiceFim = 3;
                break;
            case "5":
                indiceFim = 4;
                break;
            case "6":
                indiceFim = 5;
                break;
            default:
                indiceFim = -1;
        }

        switch (indiceFim) {
            case 0:
                builder.append("08:00");
                break;
            case 1:
                builder.append("09:00");
                break;
            case 2:
                builder.append("10:00");
                break;
            case 3:
                builder.append("11:00");
                break;
            case 4:
                builder.append("12:00");
                break;
            case 5:
                builder.append("13:00");
                break;
        }
    }

    @Override
    protected void extractTarde(StringBuilder builder, String inicio, String fim) {
        // Same mapping as the morning, shifted six hours. Start is 12:00 plus inicio hours.
        switch (inicio) {
            case "1":
                builder.append("13:00").append(" ");
                break;
            case "2":
                builder.append("14:00").append(" ");
                break;
            case "3":
                builder.append("15:00").append(" ");
                break;
            case "4":
                builder.append("16:00").append(" ");
                break;
            case "5":
                builder.append("17:00").append(" ");
                break;
            case "6":
                builder.append("18:00").append(" ");
                break;
        }
        int indiceFim = 0;
        switch (fim) {
            case "1":
                indiceFim = 0;
                break;
            case "2":
                indiceFim = 1;
                break;
            case "3":
                indiceFim = 2;
                break;
            case "4":
                indiceFim = 3;
                break;
            case "5":
                indiceFim = 4;
                break;
            case "6":
                indiceFim = 5;
                break;
            default:
                indiceFim = -1;
        }

        // End is 14:00 plus indiceFim hours. For example, inicio "1" and fim "6" give "13:00 19:00".
        switch (indiceFim) {
            case 0:
                builder.append("14:00");
                break;
            case 1:
                builder.append("15:00");
                break;
            case 2:
                builder.append("16:00");
                break;
            case 3:
                builder.append("17:00");
                break;
            case 4:
                builder.append("18:00");
                break;
            case 5:
                builder.append("19:00");
                break;
        }
    }

    @Override
    protected void extractNoite(StringBuilder builder, String inicio, String fim) {
        // Night slots are offset by half an hour and there are only five. "6" appends nothing,
        // unlike the morning and afternoon.
        switch (inicio) {
            case "1":
                builder.append("18:30").append(" ");
                break;
            case "2":
                builder.append("19:30").append(" ");
                break;
            case "3":
                builder.append("20:30").append(" ");
                break;
            case "4":
                builder.append("21:30").append(" ");
                break;
            case "5":
                builder.append("22:30").append(" ");
                break;
        }
        int indiceFim = 0;
        switch (fim) {
            case "1":
                indiceFim = 0;
                break;
            case "2":
                indiceFim = 1;
                break;
            case "3":
                indiceFim = 2;
                break;
            case "4":
                indiceFim = 3;
                break;
            case "5":
                indiceFim = 4;
                break;
            default:
                indiceFim = -1;
        }

        // End is 19:30 plus indiceFim hours, so the last slot ends at 23:30.
        switch (indiceFim) {
            case 0:
                builder.append("19:30");
                break;
            case 1:
                builder.append("20:30");
                break;
            case 2:
                builder.append("21:30");
                break;
            case 3:
                builder.append("22:30");
                break;
            case 4:
                builder.append("23:30");
                break;
        }
    }

}
