package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

/**
 * Slots here last 50 minutes and have breaks between some of them, so times do not follow a fixed
 * step.
 */
public class UFRNImporter extends SIGAAImporter {

    private static final String TAG = "UFRNImporter";

    public UFRNImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFRN, callback, "https://sigaa.ufrn.br", "https://sigaa.ufrn.br/sigaa/");
    }

    @Override
    protected void extractManha(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Morning starts: each slot is 50 minutes, with a 15-minute break after every second slot.
        // For example, 07:50 plus 50 minutes plus 15 minutes gives 08:55.
        switch (hora) {
            case "1":
                horariosDesformatados.append("07:00").append(" ");
                break;
            case "2":
                horariosDesformatados.append("07:50").append(" ");
                break;
            case "3":
                horariosDesformatados.append("08:55").append(" ");
                break;
            case "4":
                horariosDesformatados.append("09:45").append(" ");
                break;
            case "5":
                horariosDesformatados.append("10:50").append(" ");
                break;
            case "6":
                horariosDesformatados.append("11:40").append(" ");
                break;
        }
        // ponto is minuto minus one, or -1 for any other value. A ponto of -1 appends no end time.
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

        // Each end is its slot's start plus 50 minutes. Hora "1" and minuto "2" give "07:00
        // 08:40".
        switch (ponto) {
            case 0:
                horariosDesformatados.append("07:50");
                break;
            case 1:
                horariosDesformatados.append("08:40");
                break;
            case 2:
                horariosDesformatados.append("09:45");
                break;
            case 3:
                horariosDesformatados.append("10:35");
                break;
            case 4:
                horariosDesformatados.append("11:40");
                break;
            case 5:
                horariosDesformatados.append("12:30");
                break;
        }
    }

    @Override
    protected void extractTarde(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Same pattern as the morning, shifted six hours: starts run from 13:00 to 17:40 and ends
        // from 13:50 to 18:30.
        switch (hora) {
            case "1":
                horariosDesformatados.append("13:00").append(" ");
                break;
            case "2":
                horariosDesformatados.append("13:50").append(" ");
                break;
            case "3":
                horariosDesformatados.append("14:55").append(" ");
                break;
            case "4":
                horariosDesformatados.append("15:45").append(" ");
                break;
            case "5":
                horariosDesformatados.append("16:50").append(" ");
                break;
            case "6":
                horariosDesformatados.append("17:40").append(" ");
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

        switch (ponto) {
            case 0:
                horariosDesformatados.append("13:50");
                break;
            case 1:
                horariosDesformatados.append("14:40");
                break;
            case 2:
                horariosDesformatados.append("15:45");
                break;
            case 3:
                horariosDesformatados.append("16:35");
                break;
            case 4:
                horariosDesformatados.append("17:40");
                break;
            case 5:
                horariosDesformatados.append("18:30");
                break;
        }
    }

    @Override
    protected void extractNoite(StringBuilder horariosDesformatados, String hora, String minuto) {
        // Night has only four slots, with a 10-minute break after the second one (20:25 to 20:35).
        // Hora "5" or "6" appends nothing.
        switch (hora) {
            case "1":
                horariosDesformatados.append("18:45").append(" ");
                break;
            case "2":
                horariosDesformatados.append("19:35").append(" ");
                break;
            case "3":
                horariosDesformatados.append("20:35").append(" ");
                break;
            case "4":
                horariosDesformatados.append("21:25").append(" ");
                break;
        }
        // Minuto "5" or "6" falls to -1 here, so no night end time is appended.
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
            default:
                ponto = -1;
        }

        switch (ponto) {
            case 0:
                horariosDesformatados.append("19:35");
                break;
            case 1:
                horariosDesformatados.append("20:25");
                break;
            case 2:
                horariosDesformatados.append("21:25");
                break;
            case 3:
                horariosDesformatados.append("22:15");
                break;
        }
    }


}
