/*
 * Carries the contents of the app's Drive file both ways: DriveHelper.getDriveData builds one from
 * the file's JSON, and toJson gives the text that saveDriveFile writes back.
 */
package br.com.melrera.minhasnotas.sync.drive;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Everything the app file on Drive holds: one list per table, written as JSON with the @Expose
 * fields of the entities.
 */
public class DriveData {
    /**
     * A list stays null when the parsed JSON has no key for it, so readers must check for null
     * before iterating.
     */
    @Expose
    private List<Disciplina> disciplinas;
    @Expose
    private List<Event> eventos;
    @Expose
    private List<Falta> faltas;
    @Expose
    private List<Horario> horarios;
    @Expose
    private List<Nota> notas;
    @Expose
    private List<Semestre> semestres;

    /**
     * Gson creates instances through this no-argument constructor, so every list starts null until
     * it is parsed or set.
     */
    public DriveData() {
    }

    /**
     * Dates are written in the fixed pattern of AppUtils.createDateGson, the format read when
     * PrefUtils.isGsonDateEnabled holds (its default).
     */
    public String toJson() {
        // Read this text back with getDriveData(id, true), because the default-format Gson throws
        // JsonSyntaxException on these dates.
        return AppUtils.createDateGson().toJson(this);
    }

    public List<Disciplina> getDisciplinas() {
        return disciplinas;
    }

    public void setDisciplinas(List<Disciplina> disciplinas) {
        // The reference is kept as given, so later changes to the caller's list show up in toJson.
        this.disciplinas = disciplinas;
    }

    public List<Event> getEventos() {
        return eventos;
    }

    public void setEventos(List<Event> eventos) {
        this.eventos = eventos;
    }

    public List<Falta> getFaltas() {
        return faltas;
    }

    public void setFaltas(List<Falta> faltas) {
        this.faltas = faltas;
    }

    public List<Horario> getHorarios() {
        return horarios;
    }

    public void setHorarios(List<Horario> horarios) {
        this.horarios = horarios;
    }

    public List<Nota> getNotas() {
        return notas;
    }

    public void setNotas(List<Nota> notas) {
        this.notas = notas;
    }

    public List<Semestre> getSemestres() {
        return semestres;
    }

    public void setSemestres(List<Semestre> semestres) {
        this.semestres = semestres;
    }
}
