/*
 * Keeps the help questions and answers in static memory, loaded once from two string arrays. They
 * can be read in order through items or by index through itemsById.
 */
package br.com.melrera.minhasnotas.ui.model2;

import android.content.Context;

import br.com.melrera.minhasnotas.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mantém em memória os itens de Ajuda (perguntas e respostas).
 */
public class HelpItems {
    public static List<HelpItem> items = new ArrayList<HelpItems.HelpItem>();
    public static Map<Integer, HelpItem> itemsById = new HashMap<Integer, HelpItem>();

    public static class HelpItem {
        public int id;
        public String question;
        public String answer;

        public HelpItem(int id, String question, String answer) {
            this.id = id;
            this.question = question;
            this.answer = answer;
        }
    }

    /**
     * Carrega todos os items de Ajuda.
     *
     * @param context Contexto
     */
    public static void load(Context context) {
        // Loads only once per process; later calls return while items holds anything.
        if (!items.isEmpty()) {
            return;
        }

        String[] questions = context.getResources().getStringArray(R.array.help_questions);
        String[] answers = context.getResources().getStringArray(R.array.help_answers);

        // Entries are paired by position, so help_answers needs at least as many entries as
        // help_questions or answers[i] throws. The index doubles as the id, so itemsById.get(2) is
        // the third question.
        int i = 0, n = questions.length;

        for (; i < n; i++) {
            add(new HelpItem(i, questions[i], answers[i]));
        }
    }

    /**
     * Adiciona item a memória
     *
     * @param item
     */
    private static void add(HelpItem item) {
        // Each item is added to both collections so the list and the map stay in step.
        items.add(item);
        itemsById.put(item.id, item);
    }
}
