/*
 * Sets up the shared SIGAA importer for IFRS with its own importer type, the callback and the two
 * addresses of that institution's SIGAA site.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class IFRSImporter extends SIGAAImporter {
  private static final String TAG = "IFRSImporter";

  public IFRSImporter(Importer.ImporterCallback callback) {
    super(ImporterType.IFRS, callback, "https://sig.ifrs.edu.br", "https://sig.ifrs.edu.br/sigaa/");
  }
}
