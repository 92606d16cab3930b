/*
 * Uses the SIGAA-based importer with this portal's two addresses and swaps in this portal's clock
 * times for morning, afternoon and evening class slots. Each override receives start and end slot
 * numbers as text and appends the start time, a space and then the end time to the caller's
 * builder. A number it does not recognise appends nothing for that half, and the builder is never
 * cleared or read.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFMAImporter extends SIGAAImporter {

    private static final String TAG = UFMAImporter.class.getSimpleName();

    /**
     * Construtor principal da classe.
     *
     * @param callback uma implementação da interface {@link Importer.ImporterCallback} para atualizar a
     *                 interface de acordo com o andamento do progresso.
     */
    public UFMAImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFMA, callback, "https://sigaa.ufma.br", "https://sigaa.ufma.br/sigaa/");
    }

    /**
     * Adiciona a o período da manhã ao StringBuilder {@code builder}. Aqui é tratado a diferença de datas
     * la UFMA e em outras universidades com base no SIGAA.
     */
    @Override
    protected void extractManha(StringBuilder builder, String inicio, String fim) {
        // fim "1" to "5" becomes index 0 to 4 for the end-time switch below; any other text gives
        // -1, for which no end time is appended.
        int indiceFim;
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
                break;
        }


        // Start time plus a trailing space; an unknown inicio appends nothing, leaving just the
        // end time when fim is known.
        switch (inicio) {
            case "1":
                builder.append("07:30 ");
                break;
            case "2":
                builder.append("08:20 ");
                break;
            case "3":
                builder.append("09:20 ");
                break;
            case "4":
                builder.append("10:10 ");
                break;
            case "5":
                builder.append("11:10 ");
                break;
        }


        // With inicio "2" and fim "3" the builder receives "08:20 10:10".
        switch (indiceFim) {
            case 0:
                builder.append("08:20");
                break;
            case 1:
                builder.append("09:10");
                break;
            case 2:
                builder.append("10:10");
                break;
            case 3:
                builder.append("11:00");
                break;
            case 4:
                builder.append("12:00");
                break;
        }
    }

    /**
     * Adiciona a o período da tarde ao StringBuilder {@code builder}. Aqui é tratado a diferença de datas
     * la UFMA e em outras universidades com base no SIGAA.
     */
    @Override
    protected void extractTarde(StringBuilder builder, String inicio, String fim) {
        // Same slot-to-index mapping as the morning method, with -1 for unknown text.
        int indiceFim;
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
                break;
        }


        switch (inicio) {
            case "1":
                builder.append("14:00 ");
                break;
            case "2":
                builder.append("14:50 ");
                break;
            case "3":
                builder.append("15:50 ");
                break;
            case "4":
                builder.append("16:40 ");
                break;
            case "5":
                builder.append("17:40 ");
                break;
        }


        // With inicio "1" and fim "5" the builder receives "14:00 18:30".
        switch (indiceFim) {
            case 0:
                builder.append("14:50");
                break;
            case 1:
                builder.append("15:40");
                break;
            case 2:
                builder.append("16:40");
                break;
            case 3:
                builder.append("17:30");
                break;
            case 4:
                builder.append("18:30");
                break;
        }
    }


    /**
     * Evening counterpart of the two methods above, accepting slots only up to "4"; inicio "3" and
     * fim "4" append "20:20 22:00".
     */
    @Override
    protected void extractNoite(StringBuilder builder, String inicio, String fim) {
        int indiceFim;
        // fim "5" falls to the default here, so it appends no end time.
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
                break;
        }

        switch (inicio) {
            case "1":
                builder.append("18:30 ");
                break;
            case "2":
                builder.append("19:20 ");
                break;
            case "3":
                builder.append("20:20 ");
                break;
            case "4":
                builder.append("21:10 ");
                break;
        }


        switch (indiceFim) {
            case 0:
                builder.append("19:20");
                break;
            case 1:
                builder.append("20:10");
                break;
            case 2:
                builder.append("21:10");
                break;
            case 3:
                builder.append("22:00");
                break;
        }
    }
}
