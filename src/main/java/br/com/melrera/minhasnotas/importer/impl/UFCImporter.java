/*
 * Configures the SIGAA-based importer with this portal's two addresses and rewrites each
 * class-time text: it splits on whitespace, swaps tokens that Horario.containsDay accepts for the
 * room, and stops at the first token starting with a parenthesis.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;
import br.com.melrera.minhasnotas.persistence.entities.Horario;

import com.crashlytics.android.Crashlytics;

public class UFCImporter extends SIGAAImporter {

    private static final String TAG = UFCImporter.class.getSimpleName();

    /**
     * Construtor principal da classe.
     *
     * @param callback uma implementação da interface {@link Importer.ImporterCallback} para atualizar a
     *                 interface de acordo com o andamento do progresso.
     */
    public UFCImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFC, callback, "https://si3.ufc.br", "https://si3.ufc.br/sigaa/");
    }

    @Override
    protected String converterHorarios(String horario, String sala) {
        StringBuilder horarios = new StringBuilder();
        try {
            // The first token is written before the loop and seen again inside it: for tokens t0
            // t1 (x), with only t0 a day, the result is "t0 sala t1 ". Any exception, such as a
            // null horario, is logged and the text built so far, possibly empty, is returned.
            String[] horas = horario.split("\\s++");

            // Coloca o horário na String
            horarios.append(horas[0]).append(" ");

            for (String aHora : horas) {
                if (Horario.containsDay(aHora)) {
                    horarios.append(sala).append(" ");
                } else if (aHora.startsWith("(")) {
                    break;
                } else {
                    horarios.append(aHora).append(" ");
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return horarios.toString();
    }
}
