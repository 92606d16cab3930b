/*
 * Sets up the shared SIGAA importer for IFPR by passing its importer type, the callback and two
 * addresses of the institution's SIGAA site.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class IFPRImporter extends SIGAAImporter {
  private static final String TAG = "IFPRImporter";

  public IFPRImporter(Importer.ImporterCallback callback) {
    super(ImporterType.IFPR, callback, "https://sigaa.ifpr.edu.br", "https://sigaa.ifpr.edu.br/sigaa/");
  }
}
