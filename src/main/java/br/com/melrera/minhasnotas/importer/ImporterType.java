/*
 * Registers each supported integration system with a label shown to users, the Importer subclass
 * that ImporterFactory instantiates, a restricted flag and a message string resource. Entries
 * given a message resource become restricted, while those without get false and 0. getTypes offers
 * a fixed subset, whereas asStringList covers every constant in declaration order. toString
 * returns the label, so anything displaying the enum shows that text directly.
 */
package br.com.melrera.minhasnotas.importer;

import android.support.annotation.StringRes;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.importer.impl.FPBImporter;
import br.com.melrera.minhasnotas.importer.impl.IFALImporter;
import br.com.melrera.minhasnotas.importer.impl.IFCImporter;
import br.com.melrera.minhasnotas.importer.impl.IFPAImporter;
import br.com.melrera.minhasnotas.importer.impl.IFPBImporter;
import br.com.melrera.minhasnotas.importer.impl.IFPRImporter;
import br.com.melrera.minhasnotas.importer.impl.IFRSImporter;
import br.com.melrera.minhasnotas.importer.impl.UEFSImporter;
import br.com.melrera.minhasnotas.importer.impl.UEPAImporter;
import br.com.melrera.minhasnotas.importer.impl.UEPBImporter;
import br.com.melrera.minhasnotas.importer.impl.UFBAImporter;
import br.com.melrera.minhasnotas.importer.impl.UFCGImporter;
import br.com.melrera.minhasnotas.importer.impl.UFCImporter;
import br.com.melrera.minhasnotas.importer.impl.UFERSAImporter;
import br.com.melrera.minhasnotas.importer.impl.UFLAImporter;
import br.com.melrera.minhasnotas.importer.impl.UFMAImporter;
import br.com.melrera.minhasnotas.importer.impl.UFMSImporter;
import br.com.melrera.minhasnotas.importer.impl.UFPAImporter;
import br.com.melrera.minhasnotas.importer.impl.UFPBImporter;
import br.com.melrera.minhasnotas.importer.impl.UFPB_SIGAA_Importer;
import br.com.melrera.minhasnotas.importer.impl.UFRBImporter;
import br.com.melrera.minhasnotas.importer.impl.UFRNImporter;
import br.com.melrera.minhasnotas.importer.impl.UFRRImporter;
import br.com.melrera.minhasnotas.importer.impl.UNEBImporter;
import br.com.melrera.minhasnotas.importer.impl.UNIFEIImporter;
import br.com.melrera.minhasnotas.importer.impl.UNILABImporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeração para registro dos sistemas de integração do usuário presentes na aplicação
 */
public enum ImporterType {
    /*
     * Formato de registro
     * NOME_IMPORTADOR(Descrição para mostrar ao usuário, class do importador, acesso restrito,
     *                  resource id para mostrar ao usuário ao selecionar essa opção)
     *
     * */

    UFPB("UFPB - Aluno Online", UFPBImporter.class),

    UFCG("UFCG", UFCGImporter.class),

    UEPB("UEPB", UEPBImporter.class),

    /**
     * This entry and every one through UFERSA share msg_ufpb_sigaa, and all of them are restricted
     * because the three-argument constructor sets that flag.
     */
    UFPB_SIGAA("UFPB", UFPB_SIGAA_Importer.class, R.string.msg_ufpb_sigaa),

    UFRN("UFRN", UFRNImporter.class, R.string.msg_ufpb_sigaa),

    UFPA("UFPA", UFPAImporter.class, R.string.msg_ufpb_sigaa),

    UFC("UFC", UFCImporter.class, R.string.msg_ufpb_sigaa),

    UFMA("UFMA", UFMAImporter.class, R.string.msg_ufpb_sigaa),

    UFRR("UFRR", UFRRImporter.class, R.string.msg_ufpb_sigaa),

    UFLA("UFLA", UFLAImporter.class, R.string.msg_ufpb_sigaa),

    IFAL("IFAL", IFALImporter.class, R.string.msg_ufpb_sigaa),

    IFPR("IFPR", IFPRImporter.class, R.string.msg_ufpb_sigaa),

    IFRS("IFRS", IFRSImporter.class, R.string.msg_ufpb_sigaa),

    UNIFEI("UNIFEI", UNIFEIImporter.class, R.string.msg_ufpb_sigaa),

    IFPA("IFPA", IFPAImporter.class, R.string.msg_ufpb_sigaa),

    IFC("IFC", IFCImporter.class, R.string.msg_ufpb_sigaa),

    UNILAB("UNILAB", UNILABImporter.class, R.string.msg_ufpb_sigaa),

    UFERSA("UFERSA", UFERSAImporter.class, R.string.msg_ufpb_sigaa),

    /**
     * No message resource here, so restrito is false and getMsgRes returns 0.
     */
    FPB("FPB", FPBImporter.class),

    UNEB("UNEB", UNEBImporter.class, R.string.msg_uneb),

    UFMS("UFMS", UFMSImporter.class),

    /**
     * Uses its own resource, R.string.ifpb, and is therefore restricted.
     */
    IFPB("IFPB", IFPBImporter.class, R.string.ifpb),

    UEPA("UEPA", UEPAImporter.class),

    UEFS("UEFS", UEFSImporter.class, R.string.msg_uefs),

    UFBA("UFBA", UFBAImporter.class),

    /**
     * Twenty-six constants in all; the semicolon ends the list before fields and constructors.
     */
    UFRB("UFRB", UFRBImporter.class);

    /**
     * Label returned by toString and collected by asStringList.
     */
    private String desc;

    /**
     * ImporterFactory needs this class to have a public constructor taking one ImporterCallback,
     * otherwise creation fails with IllegalArgumentException.
     */
    private Class importerClass;

    /**
     * True exactly for entries declared with a message resource.
     */
    private boolean restrito;

    /**
     * Zero when no message was given, so callers must treat 0 as no message.
     */
    private int msgRes;

    /**
     * Both shorter constructors delegate here.
     */
    ImporterType(String desc, Class importerClass, boolean restrito, @StringRes int msgRes) {
        this.desc = desc;
        this.importerClass = importerClass;
        this.restrito = restrito;
        this.msgRes = msgRes;
    }

    /**
     * Supplying a message implies restricted access.
     */
    ImporterType(String desc, Class importerClass, @StringRes int msgRes) {
        this(desc, importerClass, true, msgRes);
    }

    /**
     * Without a message the entry is unrestricted with msgRes 0.
     */
    ImporterType(String desc, Class importerClass) {
        this(desc, importerClass, false, 0);
    }

    /**
     * Subconjunto dos tipos, em ordem alfabética
     */
    public static ImporterType[] getTypes() {
        // Returns a new array each call with 19 of the 26 constants, omitting UFPB, UFPB_SIGAA,
        // UFPA, UFC, UFLA, IFPR and IFPA.
        return new ImporterType[]{
                FPB,
                IFAL,
                IFC,
                IFPB,
                IFRS,
                UEFS,
                UEPA,
                UEPB,
                UFBA,
                UFCG,
                UFERSA,
                UFMA,
                UFMS,
                UFRB,
                UFRN,
                UFRR,
                UNEB,
                UNIFEI,
                UNILAB,
        };
    }

    /**
     * Lists all 26 labels in declaration order, so positions here do not match getTypes; an index
     * from one list cannot select from the other.
     */
    public static List<String> asStringList() {
        List<String> list = new ArrayList<>();
        for (ImporterType type : ImporterType.values()) {
            list.add(type.desc);
        }
        return list;
    }

    public int getMsgRes() {
        return msgRes;
    }

    public boolean isRestrito() {
        return restrito;
    }

    public Class getImporterClass() {
        return importerClass;
    }

    @Override
    public String toString() {
        return desc;
    }
}
