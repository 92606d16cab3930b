/*
 * Binds the SIGAA importer to the UFRN server and maps SIGAA slot numbers to UFRN clock times for
 * the morning, afternoon and night. Each of the three overrides appends to the caller's builder
 * the start of slot inicio plus a space, then the end of slot fim, so one call yields text such as
 * "07:00 08:40". Inicio and fim are looked up independently. An unknown inicio still lets a valid
 * fim append its end, and an unknown fim leaves the start with a trailing space. The methods only
 * append and never clear the builder. Morning and afternoon have slots 1 to 6, and night has 1 to
 * 4.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFRNImporter extends SIGAAImporter {

    private static final String TAG = "UFRNImporter";

    public UFRNImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFRN, callback, "https://sigaa.ufrn.br", "https://sigaa.ufrn.br/sigaa/");
    }

    @Override
    protected void extractManha(StringBuilder builder, String inicio, String fim) {
        // Morning slots last 50 minutes, with 15-minute breaks before slots 3 and 5. Slot 2 ends
        // at 08:40, so slot 3 starts at 08:55.
        switch (inicio) {
            case "1":
                builder.append("07:00").append(" ");
                break;
            case "2":
                builder.append("07:50").append(" ");
                break;
            case "3":
                builder.append("08:55").append(" ");
                break;
            case "4":
                builder.append("09:45").append(" ");
                break;
            case "5":
                builder.append("10:50").append(" ");
                break;
            case "6":
                builder.append("11:40").append(" ");
                break;
        }
        // indiceFim is fim minus one, or -1 for any other value. An indiceFim of -1 appends no end time.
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

        // Each end is its slot's start plus 50 minutes. Inicio "1" and fim "2" give "07:00
        // 08:40".
        switch (indiceFim) {
            // For example, inicio "3" and fim "4" append "08:55 " and then, via indiceFim 3,
            // "10:35", giving "08:55 10:35".
            case 0:
                builder.append("07:50");
                break;
            case 1:
                builder.append("08:40");
                break;
            case 2:
                builder.append("09:45");
                break;
            case 3:
                builder.append("10:35");
                break;
            case 4:
                builder.append("11:40");
                break;
            case 5:
                builder.append("12:30");
                break;
        }
    }

    @Override
    protected void extractTarde(StringBuilder builder, String inicio, String fim) {
        // Both afternoon tables are the morning ones shifted by exactly six hours, breaks
        // included. Inicio "2" gives 13:50, matching 07:50 in the morning, and inicio "5" with fim
        // "6" gives "16:50 18:30".
        switch (inicio) {
            case "1":
                builder.append("13:00").append(" ");
                break;
            case "2":
                builder.append("13:50").append(" ");
                break;
            case "3":
                builder.append("14:55").append(" ");
                break;
            case "4":
                builder.append("15:45").append(" ");
                break;
            case "5":
                builder.append("16:50").append(" ");
                break;
            case "6":
                builder.append("17:40").append(" ");
                break;
        }
        // This is the same fim-to-index step as the morning: "1" to "6" become 0 to 5, and
        // anything else, such as "" or "7", becomes -1.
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

        // Nothing checks that fim comes at or after inicio. Inicio "4" with fim "2" appends "15:45
        // 14:40" as it stands.
        switch (indiceFim) {
            case 0:
                builder.append("13:50");
                break;
            case 1:
                builder.append("14:40");
                break;
            case 2:
                builder.append("15:45");
                break;
            case 3:
                builder.append("16:35");
                break;
            case 4:
                builder.append("17:40");
                break;
            case 5:
                builder.append("18:30");
                break;
        }
    }

    @Override
    protected void extractNoite(StringBuilder builder, String inicio, String fim) {
        // Night has only four slots, with a 10-minute break after the second one (20:25 to 20:35).
        // Inicio "5" or "6" appends nothing.
        switch (inicio) {
            case "1":
                builder.append("18:45").append(" ");
                break;
            case "2":
                builder.append("19:35").append(" ");
                break;
            case "3":
                builder.append("20:35").append(" ");
                break;
            case "4":
                builder.append("21:25").append(" ");
                break;
        }
        // Fim "5" or "6" falls to -1 here, so no night end time is appended.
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
            default:
                indiceFim = -1;
        }

        // Night slots also last 50 minutes, from 18:45. Inicio "1" with fim "4" covers the whole
        // evening as "18:45 22:15".
        switch (indiceFim) {
            case 0:
                builder.append("19:35");
                break;
            case 1:
                builder.append("20:25");
                break;
            case 2:
                builder.append("21:25");
                break;
            case 3:
                builder.append("22:15");
                break;
        }
    }


}
