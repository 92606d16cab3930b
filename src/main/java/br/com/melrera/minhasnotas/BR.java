package br.com.melrera.minhasnotas;

/**
 * Ids of the layout variables, as the data binding compiler's BR class gives them. The bindings
 * pass them to notifyPropertyChanged and setVariable, and DataBinderMapper.convertBrIdToString
 * turns them back into names. The numbers follow the ids the committed bindings already notify.
 */
public class BR {
    public static final int _all = 0;
    public static final int showEmpty = 1;
    public static final int event = 2;
    public static final int handler = 3;
    public static final int listener = 4;
    public static final int item = 5;
    public static final int notaItem = 6;
    public static final int viewModel = 7;
    public static final int switchVisible = 8;
    public static final int horario = 9;
    public static final int firstVisible = 10;
    public static final int extraVisible = 11;
    public static final int secondVisible = 12;
    public static final int visible = 13;
    public static final int expanded = 14;
    public static final int showDetails = 15;
}
