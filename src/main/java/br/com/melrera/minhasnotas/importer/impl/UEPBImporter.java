/*
 * Logs a student into the UEPB academic system with Jsoup and builds a Disciplina for each row of
 * the history table, then adds professor and schedule details from the schedule page. The cookie
 * map from the login response is sent with every later request, including the optional request
 * that skips a pending-evaluation notice. The code read from column 0 of each history row is
 * stored in a list parallel to the disciplines, so a schedule panel finds its discipline by the
 * code's index. A failure in the details stage is only logged and keeps the history already built;
 * other failures become ImporterException messages.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UEPBImporter extends Importer {

    /**
     * Milliseconds; only the login POST sets it, and the later requests use Jsoup's own default.
     */
    public static final int TIMEOUT = 30 * 1000; // 30 segundos

    private final String URL_BASE = "https://academico.uepb.edu.br/ca/index.php";
    private final String URL_LOGIN = URL_BASE + "/usuario/autenticar";
    private final String URL_HISTORICO = URL_BASE + "/alunos/historico";
    private final String URL_HORARIO = URL_BASE + "/alunos/rdm";
    private final String URL_PULAR_AVISO = URL_BASE + "/alunos/avaliarDepois";

    /**
     * Form field names the login endpoint expects for the registration number and the password.
     */
    private final String MATRICULA = "nome_usuario";
    private final String SENHA = "senha_usuario";
    /**
     * Codes compared exactly against the text of column 7; MA has no case in the switch, so
     * enrolled disciplines get no status set.
     */
    private final String REP_FALTA = "RF";
    private final String TRANCADO = "TR";
    private final String DISPENSA = "DI";
    private final String APROVADO = "AP";
    private final String REPROVADO = "RE";
    private final String MATRICULADO = "MA";

    /**
     * Searched for in the full text of the page returned by the login POST.
     */
    private final String ERRO_AUTENTICACAO = "Matrícula ou senha não conferem.";
    private final String ERRO_SISTEMA = "Erro inesperado na autenticação do aluno";

    public UEPBImporter(ImporterCallback callback) {
        super(ImporterType.UEPB, callback);
    }

    @Override
    @SneakyThrows
    public List<Disciplina> importDisciplinas(String usuario, String senha, String vinculo) {
        List<Disciplina> disciplinas = new ArrayList<>();
        List<String> codigos = new ArrayList<>();
        Disciplina d;
        Connection.Response response;

        reportProgress("Tentando fazer login...");
        try {
            response = Jsoup.connect(URL_LOGIN)
                    .data(MATRICULA, usuario)
                    .data(SENHA, senha)
                    .timeout(TIMEOUT)
                    .method(Connection.Method.POST)
                    .execute();

            Map<String, String> cookies = response.cookies();
            Document doc = response.parse();
            // The credentials check runs first, so a bad password always gives
            // AuthenticationImporterException rather than the system-error message.
            if (doc.text().contains(ERRO_AUTENTICACAO)) {
                throw new AuthenticationImporterException();
            } else if (doc.text().contains(ERRO_SISTEMA)) {
                throw new ImporterException("O sistema está com problemas na autenticação. Tente mais tarde");
            }

            // Must run before the history request so that, when login lands on the
            // pending-evaluation page, the skip URL is requested with the same cookies.
            doc = checkAviso(doc, cookies);
            reportProgress("Obtendo histórico...");
            Connection connection = Jsoup.connect(URL_HISTORICO)
                    .cookies(cookies);
            Elements disciplinasHtml = connection.get().select("div[id=flip-scroll] > table > tbody > tr");
            for (Element linha : disciplinasHtml) {
                Elements colunas = linha.children();
                d = new Disciplina();
                // codigos.get(i) and disciplinas.get(i) always describe the same row, which the
                // details stage relies on.
                codigos.add(colunas.get(0).text());
                d.setNome(colunas.get(1).text());
                d.setSemestre(colunas.get(2).text());
                // Credits are workload hours divided by 15. For example, 60 hours gives 4 credits,
                // 3 grades and 5 absences. A non-numeric cell throws NumberFormatException, which
                // the generic catch wraps.
                int ch = Integer.parseInt(colunas.get(4).text());
                d.setCreditos(ch / 15);
                d.setQuantidadeProvas(calculateQtdeNotas(ch / 15));
                d.setQuantidadeFaltas(calculateQtdeFaltas(ch / 15));
                try {
                    d.setMediaFinal(Double.parseDouble(colunas.get(5).text().trim()));
                } catch (NumberFormatException ex) {
                    //Caso não consiga obter o valor da média, ela não é definida
                }
                // Column 7 is not trimmed before the exact match, unlike the mean in column 5.
                String status = colunas.get(7).text();
                switch (status) {
                    case DISPENSA:
                    case APROVADO:
                        d.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        break;

                    case REPROVADO:
                        d.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        break;

                    case REP_FALTA:
                        d.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        break;

                    case TRANCADO:
                        d.setStatus(Disciplina.Status.TRANCADA);
                        break;
                }
                disciplinas.add(d);
            }

            reportProgress("Obtendo detalhes das disciplinas...");
            // Any failure in this stage is only sent to Crashlytics. The disciplines stay in the
            // list, but panels after the failing one add no details.
            try {
                disciplinasHtml = Jsoup.connect(URL_HORARIO)
                        .cookies(cookies)
                        .get().select(".profile-nav");
                for (Element painel : disciplinasHtml) {
                    String codigo = painel.select(".user-heading > p").first().text();
                    Elements detalhes = painel.select(".nav-pills > li");
                    // A code not in the history gives indexOf -1, and get(-1) throws into the
                    // catch above.
                    d = disciplinas.get(codigos.indexOf(codigo));
                    // A clock icon on the second item means the panel has no professor entry and
                    // that item holds the schedule. Otherwise item 1 is the professor and item 2
                    // is the schedule.
                    if (detalhes.get(1).select("i").first().hasClass("fa-clock-o")) {
                        String texto = "Horário: ";
                        texto += extractHorario(detalhes.get(1).text());
                        d.setDetails(texto);
                    } else {
                        String texto = "Prof: ";
                        texto += detalhes.get(1).text() + "\nHorário: ";
                        texto += extractHorario(detalhes.get(2).text());
                        d.setDetails(texto);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site. Tente novamente");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new ImporterException("Não foi possível acessar o site. Ele está normal? Espere um pouco e tente novamente");
        } catch (ImporterException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ImporterException(e);
        }

        return disciplinas;
    }

    @Override
    public List<Disciplina> importDisciplinas(Context context, String matricula, String senha, String vinculo) {
        return importDisciplinas(matricula, senha, vinculo);
    }

    /**
     * Uses the final URL of the login response. Only when it shows the pending-evaluation page is
     * the skip URL fetched; otherwise the same document comes back.
     */
    private Document checkAviso(Document document, Map<String, String> cookies) throws IOException {
        String url = document.location();
        if (url.contains("alu_pendencia_avaliacao")) {
            reportProgress("Pulando avaliação...");
            return Jsoup.connect(URL_PULAR_AVISO)
                    .cookies(cookies)
                    .get();
        }

        return document;
    }

    /**
     * Splits on whitespace and adds an end time computed as the start hour plus the number in
     * parentheses, keeping the start minutes. Tokens "A 07:30 (2) - B C" give "A 07:30 9:30 B C",
     * with no leading zero on the hour. Token 3 is dropped.
     */
    private String extractHorario(String raw) {
        StringBuilder builder = new StringBuilder();
        String horarios[] = raw.split("\\s++");
        try {
            builder.append(horarios[0]);
            builder.append(" ");
            builder.append(horarios[1]);
            builder.append(" ");
            builder.append(Integer.parseInt(horarios[1].substring(0, 2)) + Integer.parseInt(horarios[2].replace("(", "").replace(")", "")));
            builder.append(":");
            builder.append(horarios[1].substring(3, 5));
            builder.append(" ");
            builder.append(horarios[4]);
            builder.append(" ");
            builder.append(horarios[5]);

            // More than six tokens means a second schedule group at the same offsets plus 6
            // (tokens 6, 7, 8, 10, 11).
            if (horarios.length > 6) {
                builder.append(" ");
                builder.append(horarios[6]);
                builder.append(" ");
                builder.append(horarios[7]);
                builder.append(" ");
                builder.append(Integer.parseInt(horarios[7].substring(0, 2)) + Integer.parseInt(horarios[8].replace("(", "").replace(")", "")));
                builder.append(":");
                builder.append(horarios[7].substring(3, 5));
                builder.append(" ");
                builder.append(horarios[10]);
                builder.append(" ");
                builder.append(horarios[11]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Absence limit by credits: 1–3 give 4, 4 gives 5, 5–6 give 6, and any other value, including
     * 0, gives 3.
     */
    private int calculateQtdeFaltas(int creditos) {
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
     * Number of grades by credits: 1–3 give 2, 4 gives 3, 5–6 give 4, and any other value gives 1;
     * for example, 30 hours are 2 credits and give 2 grades.
     */
    private int calculateQtdeNotas(int creditos) {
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
