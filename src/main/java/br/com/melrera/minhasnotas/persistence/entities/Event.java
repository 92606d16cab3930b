/*
 * Models a calendar event, optionally linked to a course, with a color, a time range in epoch
 * milliseconds and a reminder offset. Reminder computes when a notification falls by moving a copy
 * of a Calendar back by a fixed amount. The other helpers format the start and end times and
 * return a display name for the course, with a placeholder when there is none.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import android.text.TextUtils;

import br.com.melrera.minhasnotas.R;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Event extends Entity {

    /**
     * Placeholder name shown when an event has no course name.
     */
    public static final String SEM_DISCIPLINA = "- Sem Disciplina -";

    /**
     * Each reminder pairs a Calendar field with a negative amount to subtract from the event time.
     * For example, ONE_HOUR applied to 14:00 gives 13:00. NONE adds 0, so its result equals the
     * input time.
     */
    public enum Reminder {
        NONE("Nenhum lembrete", 0, 0),
        TIME_EXACT("Na hora exata", Calendar.MINUTE, 0),
        ONE_MINUTE("Um minuto antes", Calendar.MINUTE, -1),
        FIVE_MINUTES("Cinco minutos antes", Calendar.MINUTE, -5),
        TEN_MINUTES("10 minutos antes", Calendar.MINUTE, -10),
        FIFTEEN_MINUTES("15 minutos antes", Calendar.MINUTE, -15),
        TWELVE_MINUTES("20 minutos antes", Calendar.MINUTE, -20),
        TWENTY_FIVE_MINUTES("25 minutos antes", Calendar.MINUTE, -25),
        THIRTY_MINUTES("30 minutos antes", Calendar.MINUTE, -30),
        FORTY_FIVE_MINUTES("45 minutos antes", Calendar.MINUTE, -45),
        ONE_HOUR("Uma hora antes", Calendar.HOUR_OF_DAY, -1),
        TWO_HOURS("Duas horas antes", Calendar.HOUR_OF_DAY, -2),
        THREE_HOURS("Três horas antes", Calendar.HOUR_OF_DAY, -3),
        TWELVE_HOURS("20 horas antes", Calendar.HOUR_OF_DAY, -20),
        ONE_DAY("Um dia antes", Calendar.DATE, -1),
        TWO_DAYS("Dois dias antes", Calendar.DATE, -2),
        ONE_WEEK("Uma semana antes", Calendar.DATE, -7);

        private String description;
        private int type;
        private int value;

        Reminder(String description, int type, int value) {
            this.description = description;
            this.type = type;
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Works on a fresh Calendar loaded with the argument's milliseconds, so the caller's
         * Calendar is left unchanged.
         */
        public long getTime(Calendar calendar) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(calendar.getTimeInMillis());
            cal.add(type, value);
            return cal.getTimeInMillis();
        }

        /**
         * The same computation as the Calendar overload, starting from epoch milliseconds.
         */
        public long getTime(long time) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.add(type, value);
            return cal.getTimeInMillis();
        }

        @Override
        public String toString() {
            return description;
        }


    }

    /**
     * Holds an Android color resource id, not an ARGB value, and defaults to the app color.
     */
    @Expose
    private int color = R.color.minhasnotas_color;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private long start;
    @Expose
    private long end;
    @Expose
    private long fkDisciplina;
    @Expose
    private String disciplina;
    @Expose
    private Reminder reminder = Reminder.NONE;

    public Event() {
    }

    public Event(Long id, int color, String name, String description, long start, long end, long fkDisciplina, String disciplina, Reminder reminder, long timestamp, Long myid, boolean excluido) {
        super(id, timestamp, myid, excluido);
        this.color = color;
        this.name = name;
        this.description = description;
        this.start = start;
        this.end = end;
        this.fkDisciplina = fkDisciplina;
        this.disciplina = disciplina;
        this.reminder = reminder;
    }

    /**
     * Tests only for null, so an empty course name still counts as linked, while getNomeDisciplina
     * treats it as missing.
     */
    public boolean temDisciplina() {
        return disciplina != null;
    }

    /**
     * Null and empty names both fall back to SEM_DISCIPLINA.
     */
    public String getNomeDisciplina() {
        if (TextUtils.isEmpty(disciplina)) {
            return SEM_DISCIPLINA;
        } else {
            return disciplina;
        }
    }

    /**
     * Formats start with the given SimpleDateFormat pattern in the default locale; getEndDate does
     * the same for end.
     */
    public String getStartDate(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(start);
    }

    public String getEndDate(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(end);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getFkDisciplina() {
        return fkDisciplina;
    }

    public void setFkDisciplina(long fkDisciplina) {
        this.fkDisciplina = fkDisciplina;
    }

    public String getDisciplina() {
        return disciplina;
    }

    public void setDisciplina(String disciplina) {
        this.disciplina = disciplina;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    @Override
    public String toString() {
        return "Event{" +
                "color=" + color +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", fkDisciplina=" + fkDisciplina +
                ", disciplina='" + disciplina + '\'' +
                ", reminder=" + reminder +
                ", timestamp=" + timestamp +
                '}';
    }
}
