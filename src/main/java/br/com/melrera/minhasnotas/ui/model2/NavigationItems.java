/*
 * Holds the app's navigation entries in a static list, each pairing a title string, an icon
 * drawable and the Fragment class to show. load fills the list once from R.string.agenda,
 * disciplinas, horario, historico and estatisticas, in that fixed order. Later calls return early,
 * so entries are never duplicated and their titles stay as resolved from the first Context.
 */
package br.com.melrera.minhasnotas.ui.model2;

import android.content.Context;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinasFragment;
import br.com.melrera.minhasnotas.ui.event.AgendaFragment;
import br.com.melrera.minhasnotas.ui.fragment.historico.HistoricoFragment;
import br.com.melrera.minhasnotas.ui.horario.HorarioFragment;
import br.com.melrera.minhasnotas.ui.fragment.statistics.StatisticsFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationItems {
    public static class NavigationItem {
        public String tag;
        public int listIcon;
        /**
         * The Fragment class shown for this entry, stored as a raw Class rather than an instance.
         */
        public Class targetClass;

        public NavigationItem(String tag, int listIcon, Class targetClass) {
            this.tag = tag;
            this.listIcon = listIcon;
            this.targetClass = targetClass;
        }

        @Override
        public String toString() {
            // Leaves out targetClass and prints only the tag and the icon resource id.
            return "ListItem{" +
                    "tag='" + tag + '\'' +
                    ", listIcon=" + listIcon +
                    '}';
        }
    }

    // Começa com uma lista vazia
    public static List<NavigationItem> items = new ArrayList<NavigationItem>();

    public static void load(Context context) {
        // Returns early once the list is filled, so the entries are added at most once.
        if (!items.isEmpty()) {
            return;
        }

        items.add(new NavigationItem(context.getString(R.string.agenda), R.drawable.ic_today_grey_24dp, AgendaFragment.class));
        items.add(new NavigationItem(context.getString(R.string.disciplinas), R.drawable.ic_school_grey_24dp, DisciplinasFragment.class));
        items.add(new NavigationItem(context.getString(R.string.horario), R.drawable.ic_query_builder_grey_24dp, HorarioFragment.class));
        items.add(new NavigationItem(context.getString(R.string.historico), R.drawable.ic_history_grey_24dp, HistoricoFragment.class));
        items.add(new NavigationItem(context.getString(R.string.estatisticas), R.drawable.ic_assessment_grey_24dp, StatisticsFragment.class));
    }
}
