package br.com.melrera.minhasnotas.importer.exception;

/**
 * Exceção retornada quando ocorre algum erro na importação de disciplinas
 */
public class ImporterException extends Exception {

    public ImporterException() {
        super("Erro na importação das disciplinas");
    }

    public ImporterException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, not the default import error text.
     */
    public ImporterException(Throwable th) {
        super(th);
    }
}
