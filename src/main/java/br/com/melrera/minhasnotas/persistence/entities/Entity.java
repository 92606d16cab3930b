/*
 * Base class for persisted records: it holds the ids, a timestamp and a soft-delete flag that
 * subclasses pass up through the full constructor.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import com.google.gson.annotations.Expose;

public abstract class Entity {
    @Expose
    Long myid;
    Long id;
    @Expose
    long timestamp;
    @Expose
    boolean excluido = false;

    public Entity() {
    }

    public Entity(Long id, long timestamp, Long myid, boolean excluido) {
        this.id = id;
        this.timestamp = timestamp;
        this.myid = myid;
        this.excluido = excluido;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getMyid() {
        return myid;
    }

    public void setMyid(Long myid) {
        this.myid = myid;
    }

    public boolean isExcluido() {
        return excluido;
    }

    public void setExcluido(boolean excluido) {
        this.excluido = excluido;
    }
}
