package android.databinding;

import android.view.View;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.*;

/**
 * The per-app mapper that the data binding compiler generates and library 1.3.1's DataBindingUtil
 * and ViewDataBinding call: it turns a binding layout's id into the binding class that the code
 * casts it to, and a root tag "layout/<name>_0" back into the layout id.
 */
class DataBinderMapper {
    // The app's minSdkVersion; from 14 up ViewDataBinding keeps the binding in the root's
    // R.id.dataBinding tag, leaving the plain tag free.
    final static int TARGET_MIN_SDK = 16;

    // Every binding layout, by name, in the same order as LAYOUT_IDS.
    private static final String[] LAYOUT_NAMES = {
            "activity_main", "activity_search_results", "activity_basic", "activity_about", "progress",
            "toolbar", "toolbar_content", "pie_graph", "ic_add", "empty_semestres", "dias_da_semana",
            "card_estatisticas_cre", "card_estatisticas_disciplina", "card_estatisticas_nota",
            "card_event_nota", "activity_import", "fragment_agenda_day", "fragment_dialog_disciplina",
            "fragment_dialog_event", "fragment_dialog_horario", "fragment_dialog_nota",
            "fragment_disciplina", "fragment_disciplina_faltas", "fragment_disciplina_notas",
            "fragment_disciplina_resumo", "fragment_disciplinas", "fragment_estatisticas",
            "fragment_event", "fragment_horario", "fragment_import_list", "item_historico", "item_nota"};
    private static final int[] LAYOUT_IDS = {
            R.layout.activity_main, R.layout.activity_search_results, R.layout.activity_basic, R.layout.activity_about, R.layout.progress,
            R.layout.toolbar, R.layout.toolbar_content, R.layout.pie_graph, R.layout.ic_add, R.layout.empty_semestres, R.layout.dias_da_semana,
            R.layout.card_estatisticas_cre, R.layout.card_estatisticas_disciplina, R.layout.card_estatisticas_nota,
            R.layout.card_event_nota, R.layout.activity_import, R.layout.fragment_agenda_day, R.layout.fragment_dialog_disciplina,
            R.layout.fragment_dialog_event, R.layout.fragment_dialog_horario, R.layout.fragment_dialog_nota,
            R.layout.fragment_disciplina, R.layout.fragment_disciplina_faltas, R.layout.fragment_disciplina_notas,
            R.layout.fragment_disciplina_resumo, R.layout.fragment_disciplinas, R.layout.fragment_estatisticas,
            R.layout.fragment_event, R.layout.fragment_horario, R.layout.fragment_import_list, R.layout.item_historico, R.layout.item_nota};

    public DataBinderMapper() {
    }

    /**
     * Binds a view inflated from layoutId. The view must carry that layout's root tag; a layout
     * that is no binding layout gives null, as DataBindingUtil expects.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (int i = 0; i < LAYOUT_IDS.length; i++) {
            if (LAYOUT_IDS[i] == layoutId && !("layout/" + LAYOUT_NAMES[i] + "_0").equals(view.getTag())) {
                throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
            }
        }
        switch (layoutId) {
            case R.layout.activity_main: return new SwipeContainerBinding(bindingComponent, view);
            case R.layout.activity_search_results: return new ListEmptyBinding(bindingComponent, view);
            case R.layout.activity_basic: return new ContainerToolbarBinding(bindingComponent, view);
            case R.layout.activity_about: return new AboutBinding(bindingComponent, view);
            case R.layout.progress: return new ProgressBinding(bindingComponent, view);
            case R.layout.toolbar: return new ToolbarBinding(bindingComponent, view);
            case R.layout.toolbar_content: return new DisciplinaBinding(bindingComponent, view);
            case R.layout.pie_graph: return new PieGraphBinding(bindingComponent, view);
            case R.layout.ic_add: return new AddButtonBinding(bindingComponent, view);
            case R.layout.empty_semestres: return new VisibleContainerBinding(bindingComponent, view);
            case R.layout.dias_da_semana: return new DiasDaSemanaBinding(bindingComponent, view);
            case R.layout.card_estatisticas_cre: return new CreListBinding(bindingComponent, view);
            case R.layout.card_estatisticas_disciplina: return new DisciplinasStatsBinding(bindingComponent, view);
            case R.layout.card_estatisticas_nota: return new NotasStatsBinding(bindingComponent, view);
            case R.layout.card_event_nota: return new NotaItemBinding(bindingComponent, view);
            case R.layout.activity_import: return new ImportActivityBinding(bindingComponent, view);
            case R.layout.fragment_agenda_day: return new AgendaDayBinding(bindingComponent, view);
            case R.layout.fragment_dialog_disciplina: return new DialogDisciplinaBinding(bindingComponent, view);
            case R.layout.fragment_dialog_event: return new DialogEventBinding(bindingComponent, view);
            case R.layout.fragment_dialog_horario: return new DialogHorarioBinding(bindingComponent, view);
            case R.layout.fragment_dialog_nota: return new DialogNotaBinding(bindingComponent, view);
            case R.layout.fragment_disciplina: return new FragmentDisciplinaBinding(bindingComponent, view);
            case R.layout.fragment_disciplina_faltas: return new FragmentDisciplinaFaltasBinding(bindingComponent, view);
            case R.layout.fragment_disciplina_notas: return new FragmentDisciplinaNotasBinding(bindingComponent, view);
            case R.layout.fragment_disciplina_resumo: return new FragmentDisciplinaResumoBinding(bindingComponent, view);
            case R.layout.fragment_disciplinas: return new SemestresBinding(bindingComponent, view);
            case R.layout.fragment_estatisticas: return new FragmentEstatisticasBinding(bindingComponent, view);
            case R.layout.fragment_event: return new EventFragmentBinding(bindingComponent, view);
            case R.layout.fragment_horario: return new ScheduleFragmentBinding(bindingComponent, view);
            case R.layout.fragment_import_list: return new ImportListFragmentBinding(bindingComponent, view);
            case R.layout.item_historico: return new ItemHistoricoBinding(bindingComponent, view);
            case R.layout.item_nota: return new ItemNotaBinding(bindingComponent, view);
        }
        return null;
    }

    /**
     * Only layouts with a merge root bind several root views; none of this app's binding layouts
     * has one, so no binding takes a view array.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Maps a root tag such as "layout/activity_main_0" back to its layout id; 0 means the tag
     * names no binding layout.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        for (int i = 0; i < LAYOUT_NAMES.length; i++) {
            if (tag.equals("layout/" + LAYOUT_NAMES[i] + "_0")) {
                return LAYOUT_IDS[i];
            }
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    // Names of the BR ids, indexed by id.
    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
                "_all", "showEmpty", "event", "handler", "listener", "item", "notaItem", "viewModel",
                "switchVisible", "horario", "firstVisible", "extraVisible", "secondVisible", "visible",
                "expanded", "showDetails"};
    }
}
