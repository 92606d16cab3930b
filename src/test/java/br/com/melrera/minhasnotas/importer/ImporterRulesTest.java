package br.com.melrera.minhasnotas.importer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.importer.impl.IFALImporter;
import br.com.melrera.minhasnotas.importer.impl.IFPBImporter;
import br.com.melrera.minhasnotas.importer.impl.UEFSImporter;
import br.com.melrera.minhasnotas.importer.impl.UFCGImporter;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import portals.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The importers' rules read from the portals' stand-in, and the setting that points them at it. */
@RunWith(RobolectricTestRunner.class)
public class ImporterRulesTest {

    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start(0);
        System.setProperty(Importer.PORTAL_ADDRESS, "http://127.0.0.1:" + portal.getPort());
    }

    @After
    public void stopPortal() {
        System.clearProperty(Importer.PORTAL_ADDRESS);
        portal.stop();
    }

    private static Map<String, Disciplina> byName(List<Disciplina> list) {
        Map<String, Disciplina> map = new HashMap<>();
        for (Disciplina d : list) map.put(d.getNome(), d);
        return map;
    }

    /** Runs an importer's private parsing step on plain input (these portals have no stand-in). */
    private static Object call(Importer importer, String name, Object... args) throws Exception {
        for (Method method : importer.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(importer, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void sigaaStatusWordsSemestersAveragesAndBonds() throws Exception {
        // The class list sets a cookie of its own: the session's cookie must stay for the pages after it.
        Map<String, Disciplina> joao = byName(new IFALImporter(null).importDisciplinas("joao.silva", "segredo1", null));
        // The class list and the report are joined by name and semester: one entry per course.
        assertEquals(6, joao.size());
        assertEquals(4, joao.get("CÁLCULO I").getCreditos());
        assertEquals(Status.FALTANDO_NOTA, joao.get("CÁLCULO II").getStatus());
        assertEquals("2018.2", joao.get("CÁLCULO II").getSemestre());
        assertEquals(-1, joao.get("CÁLCULO II").getMediaFinal(), 0);
        assertEquals(0.0, joao.get("QUÍMICA GERAL").getMediaFinal(), 0);
        assertEquals(Status.TRANCADA, joao.get("INGLÊS INSTRUMENTAL").getStatus());
        assertTrue(joao.get("ESTRUTURAS DE DADOS").getDetails().contains("14:50 16:40 Lab 3"));

        Map<String, Disciplina> civil = byName(new IFALImporter(null).importDisciplinas("maria.souza", "segredo2", "ENGENHARIA CIVIL"));
        assertEquals(9.0, civil.get("DESENHO TÉCNICO").getMediaFinal(), 0);
        assertEquals(Status.APENAS_MEDIA_APROVADO, civil.get("DESENHO TÉCNICO").getStatus());
        Map<String, Disciplina> tecnico = byName(new IFALImporter(null).importDisciplinas("maria.souza", "segredo2", "TÉCNICO EM EDIFICAÇÕES"));
        // DISPENSADO without a grade counts as passed with 7.
        assertEquals(7.0, tecnico.get("SEGURANÇA DO TRABALHO").getMediaFinal(), 0);
        assertNull(tecnico.get("DESENHO TÉCNICO"));
        // A blank credits cell in the class list gives no number, so the course takes 4 credits.
        assertEquals("", new IFALImporter(null).extractCreditos(" "));

        try {
            new IFALImporter(null).importDisciplinas("joao.silva", "segredo2", null);
            fail();
        } catch (AuthenticationImporterException e) {
            assertEquals("Login ou senha incorretos!", e.getMessage());
        }
    }

    @Test
    public void ufcgStatusWordsSemestersAveragesAndTimetable() throws Exception {
        Map<String, Disciplina> aluno = byName(new UFCGImporter(null).importDisciplinas("115110001", "ufcg2019", null));
        // The class list's class that the history doesn't list yet is left out.
        assertEquals(5, aluno.size());
        Disciplina programacao = aluno.get("Programação I");
        assertEquals(9.1, programacao.getMediaFinal(), 0.001);
        assertEquals(Status.APENAS_MEDIA_APROVADO, programacao.getStatus());
        assertEquals("2019.1", programacao.getSemestre());
        // 4 credits give 3 exams and 5 absences.
        assertEquals(3, programacao.getQuantidadeProvas());
        assertEquals(5, programacao.getQuantidadeFaltas());
        assertEquals(Status.APENAS_MEDIA_REPROVADO, aluno.get("Laboratório de Programação I").getStatus());
        assertEquals(Status.TRANCADA, aluno.get("Leitura e Produção de Textos").getStatus());
        Disciplina grafos = aluno.get("Teoria dos Grafos");
        assertEquals(-1, grafos.getMediaFinal(), 0);
        assertEquals("Turma: 01\nHorário: 2 08-10 4 08-10 (CAA 403)", grafos.getDetails());

        try {
            new UFCGImporter(null).importDisciplinas("115110001", "segredo1", null);
            fail();
        } catch (ImporterException e) {
            assertEquals("Login ou senha incorretos!", e.getMessage());
        }
    }

    @Test
    public void otherPortalsTimetables() throws Exception {
        // SUAP: two days sharing the code's last shift and slots give a line each.
        assertEquals("Segunda 07:00 08:40 A1\nQuarta 07:00 08:40 A1",
                call(new IFPBImporter(null), "converterHorarios", "24M12", "A1"));

        // UEFS: a grid slot with no legend row gives the course its time, without a room.
        Horario slot = new Horario();
        slot.setDay(Horario.Day.MONDAY);
        slot.setStart("07:30");
        slot.setEnd("09:10");
        Map<String, List<Horario>> grid = new HashMap<>();
        grid.put("M EXA101", Collections.singletonList(slot));
        Disciplina disciplina = new Disciplina();
        call(new UEFSImporter(null), "setHorarios", disciplina, "EXA101", grid, new HashMap<>());
        assertEquals("Segunda 07:30 09:10 ", disciplina.getDetails());
    }
}
