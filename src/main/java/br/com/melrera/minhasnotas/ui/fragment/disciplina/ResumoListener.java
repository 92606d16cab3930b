package br.com.melrera.minhasnotas.ui.fragment.disciplina;

/**
 * Handler of the Resumo tab's layout: FragmentDisciplinaResumoBinding calls it when the fab is
 * tapped.
 */
public interface ResumoListener {
    void onFabClick();
}
