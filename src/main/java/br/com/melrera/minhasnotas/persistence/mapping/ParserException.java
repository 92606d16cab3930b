package br.com.melrera.minhasnotas.persistence.mapping;

/**
 * Checked exception carrying a user-facing message, with a default message when none is given.
 */
public class ParserException extends Exception {

    public ParserException () {
        super("Não foi possível ler os dados");
    }

    public ParserException (String message) {
        super(message);
    }
}
