/*
 * Holds a semester label in descricao and builds a list of semester labels, newest first, running
 * from the current year back to PRIMEIRO_SEMESTRE.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Semestre extends Entity {

	private static final int PRIMEIRO_SEMESTRE = 2008;
	@Expose
	String descricao;

	public Semestre() {
	}

	public Semestre(final Long id, final String descricao,
			final long timestamp, final Long myid, final boolean excluido) {
		super(id, timestamp, myid, excluido);
		this.descricao = descricao;
	}

	public static String[] getSemestres() {
		Calendar date = Calendar.getInstance();

		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. From June on, the current
		// year's second half is listed before its first.
		final int add = date.get(Calendar.MONTH) + 1 >= 6 ? 1 : 0;
		final List<String> semestres = new ArrayList<>();

		if (add == 1) {
			semestres.add(date.get(Calendar.YEAR) + ".2");
		}

		semestres.add(date.get(Calendar.YEAR) + ".1");

		// Each earlier year adds .2 then .1. In May of year Y the list is Y.1, (Y-1).2, (Y-1).1
		// and so on down to PRIMEIRO_SEMESTRE.1.
		for (int i = date.get(Calendar.YEAR) - 1; i >= PRIMEIRO_SEMESTRE; i--) {
			semestres.add(i + ".2");
			semestres.add(i + ".1");
		}

		final String[] strings = new String[semestres.size()];

		for (int i = 0, len = semestres.size(); i < len; i++) {
			strings[i] = semestres.get(i);
		}

		return strings;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(final String descricao) {
		this.descricao = descricao;
	}

	@Override
	public String toString() {
		return "Semestre{" + "descricao='" + descricao + '\'' + "timestamp="
				+ timestamp + '}';
	}
}
