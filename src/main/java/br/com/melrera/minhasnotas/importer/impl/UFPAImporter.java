/*
 * Configures the shared SIGAA-based importer for the UFPA type by passing the callback and two
 * site addresses to its constructor; all import behaviour comes from SIGAAImporter.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFPAImporter extends SIGAAImporter {

  private static final String TAG = UFPAImporter.class.getSimpleName();

  public UFPAImporter(ImporterCallback callback) {
    super(ImporterType.UFPA,
        callback,
        "https://sigaa.ufpa.br",
        "https://sigaa.ufpa.br/sigaa/");
  }
}
