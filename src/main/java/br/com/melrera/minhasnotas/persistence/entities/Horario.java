/*
 * Models a weekly class slot: a day stored as a Day ordinal, start and end times as text, sala,
 * sigla, semestre, a color and the disciplina it belongs to. The static extract method turns free
 * schedule text into Horario objects. It walks whitespace tokens through a small state machine
 * that uses Day.convert to recognize days, and containsDay with replaceDays gives a quick check
 * that text names a day. HORARIO_CORES stays empty until loadCores runs with a Context. equals and
 * hashCode compare content only and leave out the Entity fields.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import br.com.melrera.minhasnotas.R;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Horario extends Entity {

    // cores disponiveis para os horarios
    public static List<Integer> HORARIO_CORES = new ArrayList<>();

    /**
     * Fills the shared HORARIO_CORES list with eight resolved color ints in a fixed order, so an
     * index into the list always picks the same color. Later calls find the list non-empty and do
     * nothing, so the colors stay as resolved with the first Context.
     */
    public static void loadCores(final Context context) {
        if (HORARIO_CORES.isEmpty()) {
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.minhasnotas_color));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.blue_dark));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.green_dark));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.orange_dark));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.blue_accent));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.material_blue_grey_800));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.material_deep_teal_500));
            HORARIO_CORES.add(ContextCompat.getColor(context, R.color.accent_material_dark));
        }
    }

    @Expose
    private String start;

    @Expose
    private String end;

    /**
     * Holds Day.ordinal(), so 0 is SUNDAY and 6 is SATURDAY.
     */
    @Expose
    private int day;

    @Expose
    private String description;

    @Expose
    private String sigla;

    @Expose
    private String sala;

    @Expose
    private String semestre;

    @Expose
    private int color;

    @Expose
    private long fkDisciplina;

	public Horario() {
	}

    public Horario(final Long id, final String start, final String end, final int day,
                   final String description, final String sigla, final String sala,
                   final String semestre, final int color, final long fkDisciplina,
                   final long timestamp, final Long myid, final boolean excluido) {
        super(id, timestamp, myid, excluido);

        this.start = start;
        this.end = end;
        this.day = day;
        this.description = description;
        this.sigla = sigla;
        this.sala = sala;
        this.semestre = semestre;
        this.color = color;
        this.fkDisciplina = fkDisciplina;
    }

    // true if contains "Seg", "Ter" etc...
    public static boolean containsDay(final String text) {
        // Rewrites spaced digits 2 to 7 as abbreviations first, so "Aula 2 07:30" becomes "Aula
        // Seg 07:30" and passes. Matching is by plain substring with no word boundaries, and a
        // null text throws NullPointerException.
        final String withDayNames = replaceDays(text);

        return withDayNames.contains("Seg")
                || withDayNames.contains("SEG")
                || withDayNames.contains("Ter")
                || withDayNames.contains("TER")
                || withDayNames.contains("Qua")
                || withDayNames.contains("QUA")
                || withDayNames.contains("Qui")
                || withDayNames.contains("QUI")
                || withDayNames.contains("Sex")
                || withDayNames.contains("SEX")
                || withDayNames.contains("Sab")
                || withDayNames.contains("SAB")
                || withDayNames.contains("S\u00e1b")
                || withDayNames.contains("Dom")
                || withDayNames.contains("DOM");
    }

    /**
     * Replaces a digit only when it has one space on each side. A digit at the very start or end
     * of the text, or joined to other characters as in "07:30", stays as it is, and 1 has no
     * mapping here.
     */
    public static String replaceDays(final String text) {
        return text.replaceAll(" 2 ", " Seg ")
                .replaceAll(" 3 ", " Ter ")
                .replaceAll(" 4 ", " Qua ")
                .replaceAll(" 5 ", " Qui ")
                .replaceAll(" 6 ", " Sex ")
                .replaceAll(" 7 ", " Sab ");
    }

    // extracts horarios from text made of a day, the start and end hours and the sala,
    // e.g. "Seg 07:30-09:30 Sala DMTR-1007 Qui 10:00 12:00 Sala DMTR-1007"
    public static List<Horario> extract(String text) {

        final List<Horario> horarios = new ArrayList<>();

        // Null or empty text yields an empty list rather than an exception.
        if (!TextUtils.isEmpty(text)) {

            Horario horario = new Horario();

            // Splits on runs of whitespace. Leading whitespace gives an empty first token, which
            // state 0 skips because it is not a valid day.
            String[] tokens = text.split("\\s++");

            // state: 0 day, 1 start, 2 end, 3 sala. Tokens that match nothing in
            // states 0 to 2 are skipped.
            int state = 0;
            StringBuilder sala = new StringBuilder();
            // parse brute data
            for (int i = 0; i < tokens.length; i++) {
                final String token = tokens[i];

                // Tracing the example above: Seg sets MONDAY (state 1), and 07:30-09:30 fills
                // start and end at once (state 3). Sala and DMTR-1007 accumulate until Qui closes
                // the first horario with sala "Sala DMTR-1007 " and starts a THURSDAY one. 10:00
                // then 12:00 fill start and end, and the last two tokens become the second sala,
                // added because the final token was reached.
                switch (state) {
                    case 0: // looking for day
                        if (Day.isValid(token)) {
                            horario.setDay(Day.convert(token));
                            state = 1;
                        }
                        break;

                    case 1: // looking for start hour
                        if (token.matches("\\d\\d:\\d\\d")) {
                            horario.setStart(token);
                            state = 2;
                        } else if (token.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) {
                            // The combined form "HH:MM-HH:MM" has 11 characters: 0-4 are the
                            // start, 5 is the dash and 6-10 are the end, so the state jumps
                            // straight to 3.
                            horario.setStart(token.substring(0, 5));
                            horario.setEnd(token.substring(6, 11));
                            state = 3;
                        }
                        break;

                    case 2: // looking for end hour
                        if (token.matches("\\d\\d:\\d\\d")) {
                            horario.setEnd(token);
                            state = 3;
                        }
                        break;

                    // A horario reaches the list only from this state, either when a new day token
                    // arrives or when the last token is read as sala text. A slot whose tokens end
                    // in states 0 to 2 adds nothing.
                    case 3: // looking for sala, day or end of string
                        if (Day.isValid(token)) {
                            state = 1;
                            horario.setSala(sala.toString());
                            horarios.add(horario);

                            horario = new Horario();
                            // A fresh Horario and builder keep later tokens from changing the
                            // object already in the list.
                            sala = new StringBuilder();
                            horario.setDay(Day.convert(token));
                        } else {
                            // Each sala token keeps a trailing space, so non-empty sala text ends
                            // with one, e.g. "Sala DMTR-1007 ".
                            sala.append(token + " ");

                            if (i == tokens.length - 1) {
                                horario.setSala(sala.toString());
                                horarios.add(horario);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        return horarios;
    }

    public String getStart() {
        return start;
    }

    public void setStart(final String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(final String end) {
        this.end = end;
    }

    /**
     * Day.valueOf indexes values() directly, so a stored day outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Day getDay() {
        return Day.valueOf(day);
    }

    public int getDayOrdinal() {
        return day;
    }

    /**
     * Stores the ordinal; a null day throws NullPointerException.
     */
    public void setDay(final Day day) {
        this.day = day.ordinal();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getSigla() {
        return sigla;
    }

    public void setSigla(final String sigla) {
        this.sigla = sigla;
    }

    public String getSala() {
        return sala;
    }

    public void setSala(final String sala) {
        this.sala = sala;
    }

    public String getSemestre() {
        return semestre;
    }

    public void setSemestre(final String semestre) {
        this.semestre = semestre;
    }

    public int getColor() {
        return color;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public long getFkDisciplina() {
        return fkDisciplina;
    }

    public void setFkDisciplina(final long fkDisciplina) {
        this.fkDisciplina = fkDisciplina;
    }

    /**
     * Compares content only. id, timestamp, myid and excluido from Entity are ignored, so two
     * stored rows with equal fields are equal. Keep hashCode on the same fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass instead of instanceof means a subclass instance never equals a plain
        // Horario, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Horario horario = (Horario) o;

        if (day != horario.day) {
            return false;
        }
        if (color != horario.color) {
            return false;
        }
        if (fkDisciplina != horario.fkDisciplina) {
            return false;
        }
        if (start != null ? !start.equals(horario.start)
                : horario.start != null) {
            return false;
        }
        if (end != null ? !end.equals(horario.end) : horario.end != null) {
            return false;
        }
        if (description != null ? !description.equals(horario.description)
                : horario.description != null) {
            return false;
        }
        if (sigla != null ? !sigla.equals(horario.sigla)
                : horario.sigla != null) {
            return false;
        }
        if (sala != null ? !sala.equals(horario.sala) : horario.sala != null) {
            return false;
        }
        return !(semestre != null ? !semestre.equals(horario.semestre)
                : horario.semestre != null);

    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal horarios hash alike. fkDisciplina
        // is folded by XOR of its high and low 32 bits.
        int result = start != null ? start.hashCode() : 0;
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + day;
        result = 31 * result
                + (description != null ? description.hashCode() : 0);
        result = 31 * result + (sigla != null ? sigla.hashCode() : 0);
        result = 31 * result + (sala != null ? sala.hashCode() : 0);
        result = 31 * result + (semestre != null ? semestre.hashCode() : 0);
        result = 31 * result + color;
        result = 31 * result + (int) (fkDisciplina ^ (fkDisciplina >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Builds four lines: start, end, sigla and sala, with a null field printed as "null".
        return new StringBuilder().append(start).append('\n').append(end).append('\n')
                .append(sigla).append('\n').append(sala).toString();
    }

    /**
     * Declaration order sets the ordinals that the day field stores, with SUNDAY at 0. Reordering
     * the constants would change the meaning of stored values.
     */
    public enum Day {
        SUNDAY("Domingo"), MONDAY("Segunda"), TUESDAY("Terça"), WEDNESDAY(
                "Quarta"), THURSDAY("Quinta"), FRIDAY("Sexta"), SATURDAY(
                "Sábado");

        private String descricao;

        Day(final String description) {
            descricao = description;
        }

        /**
         * Uppercases with the default locale, then accepts digits 1 to 7, three-letter
         * abbreviations or full names. Digits count from Sunday, so "2" gives MONDAY, whose
         * ordinal is 1. Anything else returns null, which isValid relies on, and a null day throws
         * NullPointerException.
         */
        public static Day convert(final String day) {
            // Encontrando o dia da semana numericamente caso necessario
            switch (day.toUpperCase()) {
                case "1":
                case "DOM":
                case "DOMINGO":
                    return SUNDAY;
                case "2":
                case "SEG":
                case "SEGUNDA":
                    return MONDAY;
                case "3":
                case "TER":
                case "TERÇA":
                    return TUESDAY;
                case "4":
                case "QUA":
                case "QUARTA":
                    return WEDNESDAY;
                case "5":
                case "QUI":
                case "QUINTA":
                    return THURSDAY;
                case "6":
                case "SEX":
                case "SEXTA":
                    return FRIDAY;
                case "7":
                case "SAB":
                case "SÁBADO":
                    return SATURDAY;
                default:
                    return null;
            }
        }

        public static boolean isValid(final String day) {
            return convert(day) != null;
        }

        public static Day valueOf(final int day) {
            return values()[day];
        }

        @Override
        public String toString() {
            // Returns the Portuguese full name, e.g. "Segunda" for MONDAY, rather than the
            // constant name.
            return descricao;
        }
    }
}
