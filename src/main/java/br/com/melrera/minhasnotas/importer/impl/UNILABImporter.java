/*
 * Configures SIGAAImporter with the UNILAB importer type and two base addresses, the host and the
 * system root; all scraping happens in that superclass.
 */
package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UNILABImporter extends SIGAAImporter {

    private static final String TAG = UNILABImporter.class.getSimpleName();

    public UNILABImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UNILAB, callback, "https://sigaa.unilab.edu.br", "https://sigaa.unilab.edu.br/sigaa/");
    }
}
