/*
 * Holds one Falta row tied to a disciplina by fkDisciplina, with a description and a when value
 * kept as epoch milliseconds. The full constructor passes id, timestamp, myid and excluido on to
 * Entity, and the @Expose marks tell Gson which fields to serialize.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Falta extends Entity {

	@Expose
	private String description;

	@Expose
	private long when;

	@Expose
	private long fkDisciplina;

	public Falta() {
	}

	public Falta(final Long id, final String description, final long when,
			final long fkDisciplina, final long timestamp,
			final Long myid, final boolean excluido) {
		super(id, timestamp, myid, excluido);

		this.description = description;
		this.when = when;
		this.fkDisciplina = fkDisciplina;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Formats when as epoch milliseconds using the given SimpleDateFormat pattern in the default
	 * locale. Each call builds a new formatter, and an invalid pattern throws
	 * IllegalArgumentException.
	 */
	public String getFaltaDate(final String format) {
		return new SimpleDateFormat(format, Locale.getDefault())
				.format(when);
	}

	public long getWhen() {
		return when;
	}

	public void setWhen(final long when) {
		this.when = when;
	}

	public long getFkDisciplina() {
		return fkDisciplina;
	}

	public void setFkDisciplina(final long fkDisciplina) {
		this.fkDisciplina = fkDisciplina;
	}

	@Override
	public String toString() {
		return "Falta{" + "description='" + description + '\'' + ", when="
				+ when + ", fkDisciplina=" + fkDisciplina + ", timestamp="
				+ timestamp + '}';
	}
}
