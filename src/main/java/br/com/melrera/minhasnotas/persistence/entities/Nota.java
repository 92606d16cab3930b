/*
 * Represents a grade entry for a disciplina: a title, a date, a Tipo, a value out of valorMax and
 * an integer weight peso, plus an optional link to an Event through id_event. The no-argument
 * constructor starts from NORMAL, weight 1 and a maximum of 10. The full constructor sets every
 * field, these included, and passes id, timestamp, myid and excluido to Entity. equals and
 * hashCode cover the same content fields.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Nota extends Entity {

	@Expose
	String titulo;

	@Expose
	Date data;

	/**
	 * These defaults apply only with the no-argument constructor. The full constructor overwrites
	 * tipo, peso and valorMax, even with null or zero.
	 */
	@Expose
	Tipo tipo = Tipo.NORMAL;

	@Expose
	double valor;

	@Expose
	int peso = 1;

	@Expose
	double valorMax = 10;

	Event event;

	/**
	 * Boxed, so it may be null. equals and hashCode treat two nulls as equal.
	 */
	@Expose
	Long id_event;

	@Expose
	long id_disciplina;

	public Nota() {
	}

	public Nota(final Long id, final String titulo, final Date data,
			final Tipo tipo, final double valor, final double valorMax,
			final int peso, final long id_disciplina, final Long id_event,
			final Event event, final long timestamp, final Long myid,
			final boolean excluido) {
		super(id, timestamp, myid, excluido);

		this.titulo = titulo;
		this.data = data;
		this.tipo = tipo;
		this.valor = valor;
		this.valorMax = valorMax;
		this.peso = peso;
		this.id_disciplina = id_disciplina;
		this.id_event = id_event;
		this.event = event;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(final String titulo) {
		this.titulo = titulo;
	}

	public Date getData() {
		return data;
	}

	public void setData(final Date data) {
		this.data = data;
	}

	public Tipo getTipo() {
		return tipo;
	}

	public void setTipo(final Tipo tipo) {
		this.tipo = tipo;
	}

	public double getValor() {
		return valor;
	}

	public void setValor(final double valor) {
		this.valor = valor;
	}

	public double getValorMax() {
		return valorMax;
	}

	public void setValorMax(final double valorMax) {
		this.valorMax = valorMax;
	}

	public int getPeso() {
		return peso;
	}

	public void setPeso(final int peso) {
		this.peso = peso;
	}

	public long getId_disciplina() {
		return id_disciplina;
	}

	public void setId_disciplina(final long id_disciplina) {
		this.id_disciplina = id_disciplina;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(final Event event) {
		this.event = event;
	}

	public Long getId_event() {
		return id_event;
	}

	public void setId_event(final Long id_event) {
		this.id_event = id_event;
	}

	/**
	 * Equality ignores event and the Entity fields id, timestamp, myid and excluido; id_event
	 * stands for the event. Double.compare treats NaN as equal to itself and 0.0 as different from
	 * -0.0.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final Nota nota = (Nota) o;

		if (Double.compare(nota.valor, valor) != 0) {
			return false;
		}
		if (peso != nota.peso) {
			return false;
		}
		if (id_disciplina != nota.id_disciplina) {
			return false;
		}
		if (Double.compare(nota.valorMax, valorMax) != 0) {
			return false;
		}
		if (titulo != null ? !titulo.equals(nota.titulo) : nota.titulo != null) {
			return false;
		}
		if (data != null ? !data.equals(nota.data) : nota.data != null) {
			return false;
		}
		if (tipo != nota.tipo) {
			return false;
		}
		return !(id_event != null ? !id_event.equals(nota.id_event)
				: nota.id_event != null);

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = titulo != null ? titulo.hashCode() : 0;
		result = 31 * result + (data != null ? data.hashCode() : 0);
		result = 31 * result + (tipo != null ? tipo.hashCode() : 0);
		// doubleToLongBits follows the same rules as the Double.compare calls in equals. NaN
		// therefore hashes consistently, while 0.0 and -0.0 hash differently, and each long is
		// folded by XOR of its two halves.
		temp = Double.doubleToLongBits(valor);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + peso;
		result = 31 * result + (int) (id_disciplina ^ (id_disciplina >>> 32));
		result = 31 * result + (id_event != null ? id_event.hashCode() : 0);
		temp = Double.doubleToLongBits(valorMax);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// Unlike equals, this also prints id and the event object.
		return "Nota{" + "id=" + id + ", titulo='" + titulo + '\'' + ", data="
				+ data + ", tipo=" + tipo + ", valor=" + valor + ", valorMax="
				+ valorMax + ", peso=" + peso + ", id_disciplina="
				+ id_disciplina + ", id_event=" + id_event + ", event=" + event
				+ ", timestamp=" + timestamp + '}';
	}

	public enum Tipo {
		NORMAL, FINAL, NORMAL_AGENDADA;
	}
}
