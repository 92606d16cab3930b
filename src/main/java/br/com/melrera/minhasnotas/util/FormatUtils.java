package br.com.melrera.minhasnotas.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Funções auxiliares de formatação e parsing de
 * tipos primitivos em texto e vice-versa.
 *
 */
public class FormatUtils {
    /**
     * Global rounding mode shared by every caller. PrefUtils.loadGradeSettings overwrites it from
     * preferences. Until then it stays true, so two decimal places are used.
     */
    public static boolean twoDecimals = true;

    /**
     * Arredonda um valor do tipo {@code double} para uma ou duas casas decimais. Com duas casas,
     * um zero final é removido. Usa apenas uma casa decimal quando admitDecimal for verdadeiro
     * e {@code twoDecimals} for falso.
     *
     * @param value valor a ser formatado em texto
     * @param admitDecimal se admite reduzir para uma casa decimal
     * @return valor recebido como parâmetro formatado como uma {@code String} decimal
     */
    public static String formatDecimal(double value, boolean admitDecimal) {
        // One decimal place is used only when the caller allows it and the preference turns two
        // places off. In every other case two places are used.
        int scale = (admitDecimal && !twoDecimals) ? 1 : 2;
        // As in roundDecimal, NaN and infinities, which the BigDecimal constructor rejects, are
        // shown as 0.0.
        if (Double.isInfinite(value) || Double.isNaN(value)) value = 0.0;
        // new BigDecimal(double) keeps the exact binary value. So 2.675, which is stored as
        // 2.67499..., becomes "2.67". HALF_EVEN rounds an exact tie such as 0.125 to "0.12".
        String text = new BigDecimal(value).setScale(scale, RoundingMode.HALF_EVEN).toPlainString();

        // Only one trailing zero is dropped: "7.50" becomes "7.5" and "7.00" becomes "7.0".
        if (scale == 2 && text.charAt(text.length() - 1) == '0')
            text = text.substring(0, text.length() - 1);

        return text;
    }

    public static double roundDecimal(double value, boolean admitDecimal) {
        int scale = (admitDecimal && !twoDecimals) ? 1 : 2;

        // The BigDecimal constructor throws NumberFormatException for NaN and infinities, so these
        // values are mapped to 0.0 before it is called.
        if (Double.isInfinite(value) || Double.isNaN(value)) value = 0.0;

        BigDecimal decimal = new BigDecimal(value);
        return decimal.setScale(scale, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Formata uma data usando o formato padrão longo: {@code "E, dd 'de' MMMM 'de' yyyy"}
     * (Monday, 24 august 2015). O padrão usado depende do {@code Locale} selecionado no momento,
     * que por sua vez depende da configuração do dispositivo.
     *
     * @param c calendar contendo a data a ser formatada
     */
    public static String formatLongDate(Calendar c) {
        // The literal 'de' stays Portuguese in every locale. Only the weekday and month names
        // follow Locale.getDefault().
        return formatDate("E, dd 'de' MMMM 'de' yyyy", c.getTimeInMillis());
    }

    /**
     * Formata uma data usando o formato padrão curto: {@code "dd/MM/yyyy"}
     * (24/08/2015). O padrão usado depende do {@code Locale} selecionado no momento,
     * que por sua vez depende da configuração do dispositivo.
     *
     * @param c calendar contendo a data a ser formatada
     */
    public static String formatShortDate(Calendar c) {
        return formatDate("dd/MM/yyyy", c.getTimeInMillis());
    }

    /**
     * Formata a data e hora passadas como parâmetro no padrão:
     * {@code "dd MMM - HH:mm"} (16 Jan - 12:45).
     *
     * @param timeInMillis tempo em milissegundos da data a ser formatada
     */
    public static String formatDateTime(long timeInMillis) {
        return formatDate("dd MMM - HH:mm", timeInMillis);
    }

    /**
     * Formata a hora de uma data usando o formato padrão horário: {@code "HH:mm"}
     * (06:45). O padrão usado depende do {@code Locale} selecionado no momento,
     * que por sua vez depende da configuração do dispositivo.
     *
     * @param c calendar contendo a data a ser formatada
     */
    public static String formatTime(Calendar c) {
        return formatDate("HH:mm", c.getTimeInMillis());
    }

    /**
     * Formata uma data dado um conjunto de padrões de formatação de data. O
     * padrão usado depende do {@code Locale} selecionado no momento, que
     * por sua vez depende da configuração do dispositivo
     *
     * @param pattern      um ou mais padrões de formatação de data, ex
     *                     {@code "E, dd 'de' MMMM 'de' yyyy"}.
     * @param timeInMillis tempo em milisegundos a ser formatado
     */
    public static String formatDate(String pattern, long timeInMillis) {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe. This
        // lets the method run on any thread.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // The long is boxed to a Long. DateFormat.format(Object) accepts a Number and reads it as
        // epoch milliseconds.
        return sdf.format(timeInMillis);
    }

    /**
     * Faz um {@code parse} da hora passada como parâmetro no formato horário: HH:mm (06:45).
     * O padrão usado depende do {@code Locale} selecionado no momento, que por sua vez depende
     * da configuração do dispositivo.
     *
     * @param horaStr hora a ser convertida para objeto
     * @return Date menos o ano, mês e dia
     */
    public static Date parseTime(String horaStr) {
        try {
            // Only hour and minute are parsed, so the day fields come back as 1 Jan 1970 in the
            // default time zone.
            return parseDate("HH:mm", horaStr);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure the current date and time are returned, not null.
        return new Date();
    }

    /**
     * Faz o parsing de uma data dado um conjunto de padrões de formatação. O
     * padrão usado depende do {@code Locale} selecionado no momento, que
     * por sua vez depende da configuração do dispositivo.
     *
     * @param pattern   um ou mais padrões de formatação de data, ex
     *                  {@code "E, dd 'de' MMMM 'de' yyyy"}.
     * @param dataStr   texto com a data a ser convertida para objeto
     * @return dataStr convertida para objeto
     */
    public static Date parseDate(String pattern, String dataStr) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.parse(dataStr);
    }

    /**
     * Pega as iniciais de um nome, filtrando conectivos. Por exemplo: Engenharia de
     * Sistemas e Automação se torna ESA. Numerais romanos são mantidos, precedidos
     * de espaço. Para apenas uma palavra, retorna até os cinco primeiros caracteres.
     *
     * @param nomeDisciplina Nome a ser filtrado
     * @return Iniciais das palavras de um nome
     */
    public static String getInitials(String nomeDisciplina) {
        // Connectives are compared ignoring case, but roman numerals must be uppercase. Examples:
        // "Cálculo II" gives "C II" and "Engenharia de Sistemas e Automação" gives "ESA".
        // Surrounding whitespace is dropped first, so no word is empty.
        nomeDisciplina = nomeDisciplina.trim();
        String[] splitted = nomeDisciplina.split("\\s++");
        String iniciais;

        if (splitted.length == 1) {
            // With a single word the first five characters are kept, e.g. "Cálculo" gives "Cálcu".
            // Shorter names are returned whole.
            iniciais = nomeDisciplina.substring(0, nomeDisciplina
                    .length() <= 5 ? nomeDisciplina.length() : 5);
        } else {
            StringBuilder buffer = new StringBuilder();

            for (String word : splitted) {
                if (word.equalsIgnoreCase("e")) continue;
                if (word.equalsIgnoreCase("de")) continue;
                if (word.equalsIgnoreCase("do")) continue;
                if (word.equalsIgnoreCase("da")) continue;
                if (word.equalsIgnoreCase("às")) continue;
                if (word.equalsIgnoreCase("as")) continue;
                if (word.equalsIgnoreCase("d")) continue;

                if (word.equals("I") || word.equals("II") || word.equals("III") || word.equals("IV")
                        || word.equals("V") || word.equals("VI"))
                {
                    buffer.append(" ");
                    buffer.append(word);
                    continue;
                }

                // For a word that starts with a parenthesis, the letter after it is used, so
                // "(Lab)" contributes "L". A lone "(" contributes nothing.
                if (word.charAt(0) == '(') {
                    if (word.length() > 1) buffer.append(word.charAt(1));
                } else {
                    buffer.append(word.charAt(0));
                }
            }
            iniciais = buffer.toString();
        }

        return iniciais;
    }

    /**
     * Wrapper para {@code new String(bytes, charset)} com suporte a UnsupportedEncodingException,
     * caso em que usa o charset padrão.
     *
     * @param dados array de bytes a ser decodificado
     * @param charset padrão de codificação do array de bytes
     * @return array de bytes decodificado
     */
    public static String bytesToString(byte[] dados, String charset) {
        try {
            return new String(dados, charset);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The fallback decodes with the platform default charset.
            return new String(dados);
        }
    }

    /**
     * Junta as palavras de {@code words} do índice {@code start} (inclusive) até {@code end}
     * (exclusive), separadas por espaço.
     */
    public static String joinWords(String[] words, int start, int end) {
        // end is an index, not a count. For {"a","b","c"}, joinWords(words, 1, 3) gives "b c". If
        // start >= end the result is an empty string.
        StringBuilder builder = new StringBuilder();
        for (int j = start; j < end; j++) {
            builder.append(words[j]);
            if (j != end-1) builder.append(" ");
        }

        return builder.toString();
    }

    public static boolean containsWord(String[] words, String word) {
        for (String s : words) {
            // The match is exact and case-sensitive.
            if (s.equals(word)) return true;
        }
        return false;
    }

}
