/*
 * Builds an Importer by reflection from the class an ImporterType names, calling its public
 * constructor taking only an ImporterCallback; any failure is logged to Crashlytics and rethrown
 * as IllegalArgumentException.
 */
package br.com.melrera.minhasnotas.importer;

import com.crashlytics.android.Crashlytics;

/**
 * Fábrica de Importers
 */
public class ImporterFactory {
    public static Importer createImporter(ImporterType type, Importer.ImporterCallback callback) {
        try {
            return (Importer) type.getImporterClass()
                    .getConstructor(Importer.ImporterCallback.class).newInstance(callback);
        } catch (Throwable e) {
            // Catching Throwable also covers a null type, a class that is not an Importer and
            // exceptions thrown inside the constructor.
            Crashlytics.logException(e);
            throw new IllegalArgumentException("Importer[" + type + "] não existente");
        }
    }
}
