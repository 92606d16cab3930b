/*
 * Logs into the academic portal over HTTPS with OkHttp, reads the timetable grid, room legend and
 * subject boxes from the class-list page with Jsoup, and returns one Disciplina per subject box.
 * importDisciplinas first GETs the login page, then posts the credentials with every hidden field,
 * then loads the class list. The grid fills a map from class key to Horario slots, with addHorario
 * merging back-to-back slots, and the legend fills a map from the same key to a room. setHorarios
 * and createHorario turn both maps into each subject's details text. Network and parsing failures
 * come out as ImporterException with messages meant for the user.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.util.MySocketFactory;

import okhttp3.Response;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UNEBImporter extends Importer {

    private static final String TAG = UNEBImporter.class.getSimpleName();
    /**
     * Timeout in milliseconds, used for both the connect and the read timeout (30 000 ms, or 30
     * s).
     */
    public static final int TIMEOUT = 30 * 1000;

    /**
     * Form field names posted with the login request; they must match the input names on the
     * portal's login form, or the server ignores the credentials.
     */
    private static final String BTN_ENTRAR = "ctl00$PageContent$LoginPanel$LoginButton";
    private static final String USUARIO = "ctl00$PageContent$LoginPanel$UserName";
    private static final String SENHA = "ctl00$PageContent$LoginPanel$Password";
    /**
     * Result texts are compared for exact equality with the subject's result box in the switch
     * below, so any change in wording or accents makes a subject fall through with no status.
     */
    private static final String CURSANDO = "Não existe resultado final divulgado pelo professor.";
    private static final String REPROVADO = "Reprovado por Média";
    private static final String REPROVADO_FINAL = "Reprovado na Prova Final";
    private static final String REP_FALTA = "Reprovado por Frequência";
    private static final String TRANCADO = "TR";
    private static final String DISPENSA = "DI";
    private static final String APROVADO = "Aprovado por Média";
    private static final String APROVADO_FINAL = "Aprovado na Prova Final";
    private static final String URL_BASE = "https://www.portalacademico.uneb.br/PortalSagres/";
    private static final String URL_LOGIN = URL_BASE;
    private static final String URL_MINHAS_TURMAS = URL_BASE + "Modules/Diario/Aluno/Default.aspx";
    /**
     * The whole text of the login response is searched for this phrase; finding it is the only
     * sign that the credentials were rejected.
     */
    private static final String MSG_ERRO_LOGIN = "A sua tentativa de acesso não foi bem-sucedida.";

    public UNEBImporter(ImporterCallback callback) {
        super(ImporterType.UNEB, callback);
    }

    /**
     * Runs the full scrape synchronously and blocks on each HTTP call, reporting progress between
     * steps. The timetable and legend are parsed before the subject boxes because setHorarios
     * reads both maps while each Disciplina is built.
     */
    @Override
    public List<Disciplina> importDisciplinas(String matricula, String senha, String vinculo) throws ImporterException {
        List<Disciplina> disciplinas = new ArrayList<>();
        // Keyed by the exact text of a timetable cell. Each list holds that key's time slots, with
        // at least one slot per key once it is put.
        Map<String,List<Horario>> horarios = new HashMap<>();
        // Keyed like horarios and holding the room text from the legend; only keys already present
        // in horarios are stored.
        Map<String,String> locais = new HashMap<>();

        reportProgress("Acessando o Portal Acadêmico...");
        try {
            // A new client and cookie jar are built on every call, so a session never carries over
            // from one import to the next.
            OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(new MySocketFactory()).connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .cookieJar(new CookieJar() {
                        // The jar ignores host and path: every cookie saved from any response goes
                        // out with every later request.
                        private final Set<Cookie> cookieStore = new HashSet<>();

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.addAll(cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            return new ArrayList<>(cookieStore);
                        }
                    }).build();

            // The first GET supplies the session cookies and the hidden form state that the login
            // POST has to echo back.
            Response response = client.newCall(new Request.Builder().url(URL_LOGIN).get().build()).execute();
            Document document = Jsoup.parse(response.body().string());
            response.body().close();

            System.out.println("----------------------- Tentando fazer login...");
            reportProgress("Tentando fazer login...");
            // Every hidden input is copied with its current value, so the server-side page state
            // returns along with the credentials.
            Elements inputs = document.select("input[type=hidden]");
            FormBody.Builder form =
                    new FormBody.Builder().add(USUARIO, matricula).add(SENHA, senha).add(BTN_ENTRAR, "Entrar");
            for (Element input : inputs) {
                form.add(input.attr("name"), input.val());
            }
            FormBody requestBody = form.build();
            response =
                    client.newCall(new Request.Builder().url(URL_LOGIN).post(requestBody).build()).execute();
            document = Jsoup.parse(response.body().string());
            response.body().close();
            if (document.text().contains(MSG_ERRO_LOGIN)) {
                throw new AuthenticationImporterException();
            }
            reportProgress("Acessando Lista de Turmas...");
            response = client.newCall(new Request.Builder().url(URL_MINHAS_TURMAS).get().build()).execute();
            document = Jsoup.parse(response.body().string());
            response.body().close();
            reportProgress("Obtendo horários...");
            // Each grid row holds a time range in cell 0 and the seven weekdays in cells 1 to 7.
            Elements linhas = document.select("table.grid_horario > tbody > tr");
            if (linhas != null) {
                for (Element linha : linhas) {
                    Elements celulas = linha.select("td");
                    // Rows with no td cells, such as header rows, are skipped.
                    if (celulas != null && !celulas.isEmpty()) { //Para turmas
                        String faixaHorario = celulas.get(0).text();
                        // Column j maps to day string j+1 for j=1..6, and column 7 maps to "1"; so
                        // column 1 gives "2" and column 6 gives "7".
                        for (int j = 1; j < 8; j++) {
                            String chaveTurma = celulas.get(j).text();
                            // A cell whose text has exactly one character counts as empty; any
                            // other text, including an empty string, is taken as a class key.
                            if(chaveTurma.length() != 1) {
                                String dia = j == 7 ? "1" : String.valueOf(j + 1);
                                List<Horario> listaHorario = horarios.get(chaveTurma);
                                if(listaHorario == null) {
                                    listaHorario = new ArrayList<>();
                                }
                                // The range is split on whitespace; token 0 is the start and token
                                // 1 the end. With fewer than two tokens, addHorario throws and the
                                // generic handler reports it.
                                addHorario(Horario.Day.convert(dia), faixaHorario.split("\\s++"), listaHorario);
                                // The put is needed because a list created on the first sighting
                                // of a key is not yet in the map.
                                horarios.put(chaveTurma, listaHorario);
                            }
                        }
                    }
                }
            }
            // Legend rows whose first cell has a bgcolor attribute are shift headings. Other rows
            // describe a class and form the key "heading word + space + first word of the row",
            // which must equal a grid cell's text. For example, after a heading "Matutino x", the
            // row "ABC1 Calc, Sala 5" gives key "Matutino ABC1" and room "Sala 5".
            Elements legenda = document.select("table.legenda-conteudo > tbody > tr");
            if(legenda != null) {
                // nomeTurno stays null until the first heading, so a class row before any heading
                // builds a key starting with "null", which matches no grid cell.
                String nomeTurno = null, chave;
                for (Element linha : legenda) {
                    Elements campos = linha.children();
                    if (campos.isEmpty()) {
                        continue;
                    }
                    if (campos.get(0).hasAttr("bgcolor")) {
                        nomeTurno = campos.get(1).text().split("\\s++")[0];
                        continue;
                    }
                    String text = campos.get(1).text();
                    chave = nomeTurno + " " + text.split("\\s++")[0];
                    // The room is whatever follows the last comma; a row without a comma uses its
                    // whole text.
                    String[] partes = text.split(",");
                    String local = partes[partes.length - 1].trim();
                    if(horarios.containsKey(chave)) {
                        locais.put(chave, local);
                    }
                }
            }

            reportProgress("Obtendo disciplinas...");
            // Each div with id divConteudo is one subject. Finding none means the page did not
            // load as expected, and that ImporterException passes through the catch at 244
            // unchanged.
            Elements conteudos = document.select("div[id=divConteudo]");
            if (conteudos == null || conteudos.isEmpty()) {
                throw new ImporterException("Não foi possível identificar as disciplinas. Tente novamente.");
            }
            String[] palavras;
            String periodo, creditos, codigoPeriodo, nome, situacao, turma, nota;
            int posicao, indiceTurma, inicioNome;
            Disciplina d;
            for (Element conteudo : conteudos) {
                nome = "";
                // Title tokens hold the period code first and the credits last; first() returns
                // null when there is no link, and the NullPointerException handler reports that.
                palavras = conteudo.select("h1 > a").first().text().split("\\s++");
                codigoPeriodo = palavras[0].trim();
                // Every "OE" is removed, then a dot goes before the last character: "2019OE1"
                // becomes "20191", then "2019.1".
                codigoPeriodo = codigoPeriodo.replace("OE", "");
                periodo = codigoPeriodo.substring(0, codigoPeriodo.length() - 1);
                periodo += "." + codigoPeriodo.charAt(codigoPeriodo.length() - 1);
                creditos = palavras[palavras.length-1].trim();
                // Drops the final character so only digits remain for parseInt below; a
                // non-numeric remainder throws NumberFormatException, which is wrapped by the
                // generic handler.
                creditos = creditos.substring(0,creditos.length()-1);
                indiceTurma = inicioNome = -1;
                // The scan starts at 1 to skip the period code at 0.
                posicao = 1;
                // The token after the first ":" is the class code. The name runs from after the
                // first "-" up to the second "-". The scan never reaches the last token. Without a
                // ":", palavras[-1] throws and the generic catch reports it.
                while (posicao < palavras.length - 1) {
                    if(palavras[posicao].equals(":") && indiceTurma == -1) {
                        indiceTurma = posicao + 1;
                    } else if(palavras[posicao].equals("-") && inicioNome == -1) {
                        inicioNome = posicao + 1;
                    } else if(palavras[posicao].equals("-")) {
                        break;
                    }
                    posicao++;
                }
                // Sem um segundo "-" no título o nome fica vazio
                if (posicao >= palavras.length - 1) {
                    posicao = -1;
                }
                turma = palavras[indiceTurma];
                // Joins the name tokens with single spaces; when posicao is -1 or inicioNome is
                // -1, the range is empty.
                for (int i = inicioNome; i < posicao; i++) {
                    nome += palavras[i] + " ";
                }
                nome = nome.trim();
                // Keeps the text after the first colon and turns a decimal comma into a dot:
                // "Nota: 7,5" becomes " 7.5", and parseDouble accepts the leading space.
                nota = conteudo.select("div[id$=DetalheNotas]").first().text();
                nota = nota.substring(nota.indexOf(":") + 1);
                nota = nota.replace(",", ".");
                d = new Disciplina();
                d.setSemestre(periodo);
                d.setCreditos(Integer.parseInt(creditos));
                // Both counts come from the credit bands in calcularQtdeNotas and
                // calcularQtdeFaltas.
                d.setQuantidadeProvas(calcularQtdeNotas(d.getCreditos()));
                d.setQuantidadeFaltas(calcularQtdeFaltas(d.getCreditos()));
                d.setNome(nome);
                setHorarios(d, turma, horarios, locais);
                situacao = conteudo.select(".caixa-aluno-resultado").first().text();
                // The grade is parsed only in the approved and failed branches, so an in-progress
                // subject with a non-numeric grade text does not throw. CURSANDO and any unmatched
                // text leave status and final average unset.
                switch (situacao) {
                    case CURSANDO:
                        break;
                    case APROVADO_FINAL:
                    case APROVADO:
                        d.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        d.setMediaFinal(Double.parseDouble(nota));
                        break;
                    case REPROVADO_FINAL:
                    case REPROVADO:
                        d.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        d.setMediaFinal(Double.parseDouble(nota));
                        break;
                    case REP_FALTA:
                        d.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        // Failing on attendance sets the average to 0.0 whatever grade the page
                        // shows.
                        d.setMediaFinal(0.0);
                        break;
                }
                disciplinas.add(d);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. " +
                    "Isso pode acontecer caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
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

    /**
     * Merges back-to-back slots: if a slot on the same day ends exactly where this range starts,
     * its end is extended; otherwise a new slot is added. For example, Monday 07:30–08:20 followed
     * by 08:20–09:10 gives a single slot, 07:30–09:10. This depends on grid rows arriving in time
     * order and on exact string equality of the times.
     */
    private void addHorario(Horario.Day day, String[] horario, List<Horario> horarios) {
        for (Horario h : horarios) {
            if(h.getDay().equals(day) && h.getEnd().equals(horario[0])) {
                h.setEnd(horario[1]);
                return;
            }
        }
        Horario h = new Horario();
        h.setDay(day);
        h.setStart(horario[0]);
        h.setEnd(horario[1]);
        horarios.add(h);
    }

    /**
     * The Context is ignored; this overload runs the same scrape as the one without it.
     */
    @Override
    public List<Disciplina> importDisciplinas(Context context, String matricula, String senha, String vinculo) throws ImporterException {
        return importDisciplinas(matricula, senha, vinculo);
    }

    /**
     * Matches by substring, so a key such as "Matutino ABC1" also matches turma "ABC". When
     * several keys match, the last one in HashMap iteration order sets the details, and that order
     * is not defined.
     */
    private void setHorarios(Disciplina d, String turma, Map<String,List<Horario>> horarios, Map<String,String> locais) {
        for(Map.Entry<String,List<Horario>> entry : horarios.entrySet()) {
            if(entry.getKey().contains(turma)) {
                d.setDetails(createHorario(entry.getValue(), locais.get(entry.getKey())));
            }
        }
    }

    /**
     * Builds one line per slot in the form "day start end room", separated by newlines. A null
     * room is appended as the text "null". Lists from the horarios map are never empty, so get(0)
     * is safe for them.
     */
    private String createHorario(List<Horario> horarios, String local) {
        StringBuilder builder = new StringBuilder();
        Horario primeiro = horarios.get(0);
        builder.append(primeiro.getDay().toString()).append(" ").append(primeiro.getStart()).append(" ").append(primeiro.getEnd()).append(" ").append(local);
        int i = 1;
        // The size guard keeps the do-while from reading index 1 of a one-slot list.
        if(horarios.size() > 1) {
            do {
                Horario h = horarios.get(i++);
                builder.append("\n").append(h.getDay().toString()).append(" ").append(h.getStart()).append(" ").append(h.getEnd()).append(" ").append(local);
            } while (i < horarios.size());
        }
        return builder.toString();
    }

    /**
     * Linear search by exact name, returning the first match or null.
     */
    private Disciplina getDisciplina(List<Disciplina> disciplinas, String nome) {
        for (Disciplina d : disciplinas) {
            if (d.getNome().equals(nome)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Bands by credits/15 with integer division: 15–59 gives 2, 60–74 gives 3 and 75–104 gives 4;
     * below 15 or from 105 up gives 1.
     */
    private int calcularQtdeNotas(int creditos) {
        switch (creditos / 15) {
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

    /**
     * Uses the same credit bands as calcularQtdeNotas: 15–59 gives 4, 60–74 gives 5, 75–104 gives
     * 6, and anything else gives 3.
     */
    private int calcularQtdeFaltas(int creditos) {
        switch (creditos / 15) {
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
}
