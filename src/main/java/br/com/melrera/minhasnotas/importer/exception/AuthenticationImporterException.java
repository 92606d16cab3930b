/*
 * Signals rejected credentials, always with the same fixed message.
 */
package br.com.melrera.minhasnotas.importer.exception;

public class AuthenticationImporterException extends ImporterException {
    public AuthenticationImporterException() {
        super("Login ou senha incorretos!");
    }
}
