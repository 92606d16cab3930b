/*
 * Declares an abstract class with no fields or methods of its own.
 */
package br.com.melrera.minhasnotas.provider;

public abstract class BaseProvider {
}
