/*
 * Logs a student into the academic portal with Jsoup, reads the course history into Disciplina
 * objects, and then adds class and schedule details from a class list page. The cookies from the
 * login response are reused for both later GETs, which differ only in the command parameter.
 * History rows fill disciplinas and, at the same index, nomesDisciplinas with each row's first
 * cell; findDisciplina uses that pairing to attach details from the class list. Grade and absence
 * counts come from the credits through two switch tables, and failures become ImporterException
 * with Portuguese messages.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UFCGImporter extends Importer {

    /**
     * Both addresses are built from the same argument, so every request is told apart only by the
     * command parameter.
     */
    private final String URL_BASE = portalUrl("https://pre.ufcg.edu.br:8443/ControleAcademicoOnline/Controlador");
    private final String URL_LOGIN = portalUrl("https://pre.ufcg.edu.br:8443/ControleAcademicoOnline/Controlador");

    private final String LOGIN = "login";
    private final String SENHA = "senha";
    private final String COMMAND = "command";
    private final String ALUNO_LOGIN = "AlunoLogin";

    private final String REP_FALTA = "Reprovado por Falta";
    private final String TRANCADO = "Trancado";
    private final String DISPENSA = "Dispensa";
    private final String APROVADO = "Aprovado";
    private final String REPROVADO = "Reprovado";

    /**
     * Searched for in the head text of the login response, while ERRO is searched for in the whole
     * document text; finding either means rejected credentials.
     */
    private final String ERRO_AUTENTICACAO = "ERRO NA AUTENTICAÇÃO";
    public static final String ERRO = "Matrícula inválida ou senha incorreta.";

    public UFCGImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFCG, callback);
    }


    @Override
    public List<Disciplina> importDisciplinas(String username, String password, String vinculo)
            throws ImporterException {
        List<Disciplina> disciplinas = new ArrayList<>();
        // Parallel to disciplinas: index i holds the first cell of the row that produced
        // disciplinas.get(i).
        List<String> nomesDisciplinas = new ArrayList<>();

        reportProgress("Tentando fazer login...");
        try {

            // Fazendo login do usuario e pegando seu cookie
            Connection.Response response =
                    Jsoup.connect(URL_LOGIN).data(LOGIN, username)
                            .data(SENHA, password).data(COMMAND, ALUNO_LOGIN)
                            .method(Connection.Method.POST)
                            .timeout(10000)
                            .validateTLSCertificates(true)
                            .execute();
            // Only these login cookies are sent with both later requests; cookies set by later
            // responses are not kept.
            Map<String, String> cookies = response.cookies(); // salvando seu cookie
            Document doc = response.parse(); // fazendo parse do HttpResponse

            if (doc.head().text().contains(ERRO_AUTENTICACAO) || doc.text().contains(ERRO)) {
                throw new AuthenticationImporterException();
            }

            reportProgress("Obtendo histórico...");
            Elements linhas = Jsoup.connect(URL_BASE)
                    .cookies(cookies).data(COMMAND, "AlunoHistorico")
                    .timeout(10000)
                    .validateTLSCertificates(true)
                    .get()
                    .select("div[id=disciplinas] > table > tbody > tr");

            for (Element linha : linhas) {
                Disciplina disciplina = new Disciplina();
                int creditos;
                // Selects every td in the row; a row with fewer than eight cells throws
                // IndexOutOfBoundsException, which the catch-all turns into an ImporterException
                // that ends the whole import.
                Elements colunas = linha.select("td");

                // guardando a primeira coluna, usada depois para encontrar a disciplina nas turmas
                nomesDisciplinas.add(colunas.get(0).text());

                //setando informacoes da disciplina
                disciplina.setNome(colunas.get(1).text());
                // A non-numeric credits cell throws NumberFormatException, which reaches the
                // generic handler and aborts the import.
                creditos = Integer.parseInt(colunas.get(3).text());
                disciplina.setCreditos(creditos);
                disciplina.setQuantidadeProvas(calcularQtdeNotas(creditos));
                disciplina.setQuantidadeFaltas(calcularQtdeFaltas(creditos));
                disciplina.setSemestre(colunas.get(7).text());

                try {
                    // The decimal comma becomes a point, so "7,5" parses as 7.5; an empty or text
                    // cell leaves the average as it was.
                    disciplina.setMediaFinal(Double.parseDouble(colunas.get(5).text().trim().replace(",", ".")));
                } catch (NumberFormatException e) {
                    // Média não disponível
                }

                // Compared without trimming, so the cell must match exactly; any other text leaves
                // the status unchanged.
                switch (colunas.get(6).text()) {
                    case APROVADO:
                    case DISPENSA:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        // An approved or exempt course whose average still equals -1 gets 7.0.
                        if(disciplina.getMediaFinal() == -1){
                            disciplina.setMediaFinal(7.0);
                        }
                        break;
                    case REPROVADO:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        break;
                    case REP_FALTA:
                        disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        // Failing by absence always stores 0.0, overwriting any average parsed
                        // above.
                        disciplina.setMediaFinal(0.);
                        break;
                    case TRANCADO:
                        disciplina.setStatus(Disciplina.Status.TRANCADA);
                        break;
                }

                disciplinas.add(disciplina);
            }

            // Checked before the class list is fetched, so a student with no history rows gets
            // this message and no third request is made.
            if (disciplinas.isEmpty()) {
                throw new ImporterException("Você não possui histórico acadêmico");
            }

            // Obtendo informacoes sobre as disciplinas
            reportProgress("Obtendo detalhes das disciplinas...");
            // No timeout is set here, unlike the two requests above, so Jsoup's own default
            // applies.
            doc = Jsoup.connect(URL_BASE)
                    .cookies(cookies).data(COMMAND, "AlunoTurmasListar")
                    .validateTLSCertificates(true)
                    .get();
            // Only the first table on the page is read; without one the details step is skipped
            // and the history list is still returned.
            Element tabela = doc.select("table").first();
            if (tabela != null) {
                Elements trs = tabela.select("tr");
                int numLinhas = trs.size();
                // Starts at 1 to skip the table's first row; each later row's second cell is
                // matched against the stored first history cells.
                for (int i = 1; i < numLinhas; i++) {
                    Elements children = trs.get(i).children();
                    Disciplina disciplina = findDisciplina(disciplinas, nomesDisciplinas, children.get(1)
                            .text());
                    // A class that the history doesn't list yet gets no details.
                    if (disciplina == null) {
                        continue;
                    }
                    // Cells "T1" and "X" give the matched course the details "Turma: T1\nHorário:
                    // X".
                    disciplina.setDetails("Turma: " + children.get(3).text() + "\nHorário: " +
                            children.get(4).text());
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer" +
                    " caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site. Tente novamente");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new ImporterException("Não foi possível acessar o site. Ele está normal? Espere um momento e tente novamente");
        } catch (ImporterException e) {
            throw e;
        } catch (Exception e) {
            Crashlytics.logException(e);
            throw new ImporterException(e);
        }
        return disciplinas;
    }


    @Override
    public List<Disciplina> importDisciplinas(Context context, String username, String password, String vinculo) throws ImporterException {
        return importDisciplinas(username, password, vinculo);
    }


    /**
     * Método privado que coloca todas as disciplinas com o mesmo nome na lista, de acordo com a
     * seleção. E ao retornar a lista escolhe a disciplina do semestre mais recente.
     *
     * @param disciplinas lista de disciplinas com notas.
     * @param nomes nome das disciplinas
     * @param nomeBuscado nome da disciplina que deseja buscar
     * @return disciplina equivalente ao nome
     */
    private Disciplina findDisciplina(List<Disciplina> disciplinas, List<String> nomes,
                                    String nomeBuscado) {
        // Collects every course whose stored first cell equals nomeBuscado, by position in the two
        // parallel lists.
        List<Disciplina> listaFiltrada = new ArrayList<>();
        for (int i = 0, size = nomes.size(); i < size; i++) {
            if (nomes.get(i).equals(nomeBuscado)) {
                listaFiltrada.add(disciplinas.get(i));
            }
        }

        Disciplina resultado = null;
        for (Disciplina disc : listaFiltrada) {
            if (resultado == null) {
                resultado = disc;
            } else if (disc.getSemestre().compareTo(resultado.getSemestre()) > 0) {
                resultado = disc;
            }
        }

        return resultado;
    }



    /**
     * Calculam quantidade de faltas que sao permitidas para reprovar por falta.
     *
     * @return quantidade de faltas que sao permitidas para reprovar por falta.
     */
    private int calcularQtdeFaltas(int creditos) {

        // 2 credits allow 4 absences, 4 allow 5, 6 allow 6; any value outside 1 to 6, zero and
        // negatives included, gives 3.
        switch (creditos) {
            case 1:
            case 2:
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
            case 6:
                return 6;
            default:
                return 3;
        }
    }


    /**
     * Calculam quantidade de notas que sao necessarias de acordo com o numero de creditos
     *
     * @return quantidade de notas da disciplina
     */
    private int calcularQtdeNotas(int creditos) {
        // 3 credits give 2 grades, 4 give 3, 5 give 4; any value outside 1 to 6 gives 1.
        switch (creditos) {
            case 1:
            case 2:
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
            case 6:
                return 4;
            default:
                return 1;
        }
    }

}
