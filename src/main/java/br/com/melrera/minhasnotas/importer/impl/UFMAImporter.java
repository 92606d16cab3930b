package br.com.melrera.minhasnotas.importer.impl;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;

public class UFMAImporter extends SIGAAImporter {

    private static final String TAG = UFMAImporter.class.getSimpleName();

    /**
     * Construtor principal da classe.
     *
     * @param callback uma implementação da interface {@link Importer.ImporterCallback} para atualizar a
     *                 interface de acordo com o andamento do progresso.
     */
    public UFMAImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFMA, callback, "https://sigaa.ufma.br", "https://sigaa.ufma.br/sigaa/");
    }

    /**
     * Adiciona a o período da manhã ao StringBuilder {@code sb}. Aqui é tratado a diferença de datas
     * la UFMA e em outras universidades com base no SIGAA.
     */
    @Override
    protected void extractManha(StringBuilder sb, String adi, String adf) {
        int i;
        switch (adf) {
            case "1":
                i = 0;
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            case "5":
                i = 4;
                break;
            default:
                i = -1;
                break;
        }


        switch (adi) {
            case "1":
                sb.append("07:30 ");
                break;
            case "2":
                sb.append("08:20 ");
                break;
            case "3":
                sb.append("09:20 ");
                break;
            case "4":
                sb.append("10:10 ");
                break;
            case "5":
                sb.append("11:10 ");
                break;
        }


        switch (i) {
            case 0:
                sb.append("08:20");
                break;
            case 1:
                sb.append("09:10");
                break;
            case 2:
                sb.append("10:10");
                break;
            case 3:
                sb.append("11:00");
                break;
            case 4:
                sb.append("12:00");
                break;
        }
    }

    /**
     * Adiciona a o período da tarde ao StringBuilder {@code sb}. Aqui é tratado a diferença de datas
     * la UFMA e em outras universidades com base no SIGAA.
     */
    @Override
    protected void extractTarde(StringBuilder sb, String adi, String adf) {
        int i;
        switch (adf) {
            case "1":
                i = 0;
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            case "5":
                i = 4;
                break;
            default:
                i = -1;
                break;
        }


        switch (adi) {
            case "1":
                sb.append("14:00 ");
                break;
            case "2":
                sb.append("14:50 ");
                break;
            case "3":
                sb.append("15:50 ");
                break;
            case "4":
                sb.append("16:40 ");
                break;
            case "5":
                sb.append("17:40 ");
                break;
        }


        switch (i) {
            case 0:
                sb.append("14:50");
                break;
            case 1:
                sb.append("15:40");
                break;
            case 2:
                sb.append("16:40");
                break;
            case 3:
                sb.append("17:30");
                break;
            case 4:
                sb.append("18:30");
                break;
        }
    }


    @Override
    protected void extractNoite(StringBuilder sb, String adi, String adf) {
        int i;
        switch (adf) {
            case "1":
                i = 0;
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            default:
                i = -1;
                break;
        }

        switch (adi) {
            case "1":
                sb.append("18:30 ");
                break;
            case "2":
                sb.append("19:20 ");
                break;
            case "3":
                sb.append("20:20 ");
                break;
            case "4":
                sb.append("21:10 ");
                break;
        }


        switch (i) {
            case 0:
                sb.append("19:20");
                break;
            case 1:
                sb.append("20:10");
                break;
            case 2:
                sb.append("21:10");
                break;
            case 3:
                sb.append("22:00");
                break;
        }
    }
}
