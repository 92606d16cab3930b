/*
 * Logs a student into a university web portal over HTTP and turns its class list page into
 * Disciplina objects with status, final average, credits and a weekly schedule text.
 * importDisciplinas drives the whole flow: it fetches the login form, posts the credentials with
 * the form's hidden fields, skips an optional notice page through checkAviso, then loads the class
 * list page. From that one page it first builds two maps, schedule slots keyed by grid cell text
 * and rooms keyed by shift plus code, which setHorarios and createHorario later join into each
 * discipline's details. One cookie jar held by the client carries the session across these
 * requests, so their order matters.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.util.MySocketFactory;
import br.com.melrera.minhasnotas.util.PrefUtils;

import okhttp3.Response;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UEFSImporter extends Importer {

    /**
     * Applied in milliseconds as both the connect and the read timeout of the client; exceeding
     * either surfaces as the timeout message in importDisciplinas.
     */
    public static final int TIMEOUT = 30000; //30 segundos
    /**
     * Exact texts of the result box compared in the switch of importDisciplinas; a result must
     * match one of them character for character to set a status.
     */
    private static final String REPROVADO_FINAL = "REPROVADO POR NOTA";
    private static final String REP_FALTA = "REPROVADO POR FALTA";
    private static final String APROVADO_FINAL = "APROVADO POR MÉDIA FINAL";
    private static final String APROVADO = "APROVADO";
    private static final String REPROVADO = "REPROVADO";
    private static final String CURSANDO = "Não existe resultado final divulgado pelo professor.";
    private static final String TRANCADO = "TR";
    private static final String DISPENSA = "DI";
    /**
     * Campos do formulário de login
     */
    private static final String USUARIO = "ctl00$PageContent$LoginPanel$UserName";
    private static final String SENHA = "ctl00$PageContent$LoginPanel$Password";
    private static final String BTN_ENTRAR = "ctl00$PageContent$LoginPanel$LoginButton";
    private static final String MSG_ERRO_LOGIN = "A sua tentativa de acesso não foi bem-sucedida.";
    /*URLs*/
    private static final String URL_BASE = "https://academico2.uefs.br/Portal/";
    private static final String URL_LOGIN = URL_BASE + "Acesso.aspx";
    private static final String URL_MINHAS_TURMAS = URL_BASE + "Modules/Diario/Aluno/Default.aspx";
    private static final String URL_NOTIFICACAO = URL_BASE + "Modules/Portal/Avisos/FluxoRevisaoAvaliacao.aspx";
    private static final String TAG = "UEFSImporter";

    public UEFSImporter(ImporterCallback callback) {
        super(ImporterType.UEFS, callback);
    }

    @Override
    public List<Disciplina> importDisciplinas(String usuario, String password, String vinculo) throws ImporterException {

        List<Disciplina> disciplinas = new ArrayList<>();

        Map<String, List<Horario>> horarios = new HashMap<>();
        // Rooms per key built from the legend as shift plus code; a pair's first value is a day
        // code, or null when one room covers every day.
        Map<String, List<Pair<String, String>>> locals = new HashMap<>();

        reportProgress("Acessando o Portal Acadêmico...");

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(new MySocketFactory())
                    .connectTimeout(TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .cookieJar(new CookieJar() {
                        // Holds every cookie the portal sets during this call and hands all of
                        // them back for any URL, which keeps the login session alive from the form
                        // post through the class list request; it lives only as long as this
                        // client.
                        private final Set<Cookie> cookieStore = new HashSet<>();

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.addAll(cookies);
                        }

                        @Override public List<Cookie> loadForRequest(HttpUrl url) {
                            return new ArrayList<>(cookieStore);
                        }
                    })
                    .build();

            Request request = new Request.Builder()
                    .url(URL_LOGIN)
                    .get()
                    .build();

            //Pegando e fazendo o parse da página de login
            Response response = client.newCall(request).execute();
            Document document = Jsoup.parse(response.body().string());
            response.body().close();

            System.out.println("----------------------- Tentando fazer login...");
            reportProgress("Tentando fazer login...");

            //Criar a resposta do form
            Elements hiddens = document.select("input[type=hidden]");
            // The login page's hidden inputs are posted back by name and value along with the
            // three fields above, so the post carries whatever state the form page handed out.
            FormBody.Builder formBody = new FormBody.Builder()
                    .add(USUARIO, usuario)
                    .add(SENHA, password)
                    .add(BTN_ENTRAR, "Entrar");
            for (Element hidden : hiddens) {
                formBody.add(hidden.attr("name"), hidden.val());
            }

            //Criando a Request
            request = new Request.Builder()
                    .url(URL_LOGIN)
                    .post(formBody.build())
                    .build();

            //Fazendo o parse da resposta com as verificações da página
            response = client.newCall(request).execute();
            document = Jsoup.parse(response.body().string());
            response.body().close();

            // OkHttp follows redirects, so response.request() is the last request made; ending on
            // the login URL again is taken as a rejected login, and this message passes straight
            // through the ImporterException catch below.
            if (response.request().url().toString().equals(URL_LOGIN)) {
                throw new ImporterException("Não foi possível fazer o login. Verifique sua senha e tente de novo. As vezes, mesmo com a senha correta o acesso não funciona de primeira");
            }

            // The notice page may replace both the page and the response, so they come back
            // together as a pair.
            Pair<Document, Response> pair = checkAviso(document, response, client);
            document = pair.first;
            System.out.println(document.html());
            response = pair.second;


            /**Começo da visualização do sistema*/

            reportProgress("Acessando Lista de Turmas...");
            // Sent with the session cookies from the jar; all schedule, legend and discipline
            // parsing below reads from this one document.
            response = client.newCall(new Request.Builder().url(URL_MINHAS_TURMAS).get().build()).execute();
            document = Jsoup.parse(response.body().string());
            response.body().close();

            /*****HORARIOS*****/
            //Horario das turmas
            reportProgress("Obtendo horários...");
            Elements horariosEl = document.select("table.meus-horarios > tbody > tr");
            if (horariosEl != null) {
                for (Element el : horariosEl) {
                    Elements colunas = el.select("td");
                    if (colunas == null || colunas.isEmpty()) {
                        continue;
                    }
                    // The first cell holds the time range; its first two whitespace-separated
                    // words become start and end in addHorario, e.g. "07:30 08:20" gives start
                    // "07:30" and end "08:20".
                    String[] horario = colunas.get(0).text().split("\\s++");
                    // Columns 1 to 7 are weekdays, so each data row needs at least eight cells, or
                    // get(i) throws and the generic catch wraps the error.
                    for (int i = 1; i < 8; i++) {
                        String turma = colunas.get(i).text();
                        String codigo;
                        // A cell whose text is exactly one character counts as free; any other
                        // text is used as the key. Columns 1 to 6 map to day code i + 1 and column
                        // 7 maps to "1", e.g. column 1 gives "2" and column 7 gives "1".
                        if (turma.length() != 1) {
                            if (i != 7)
                                codigo = String.valueOf(i + 1);
                            else
                                codigo = "1";
                            List<Horario> lista = horarios.get(turma);
                            if (lista == null)
                                lista = new ArrayList<>();

                            // Passing the stored list back lets addHorario extend a slot rather
                            // than add one, so consecutive rows for one key on one day collapse
                            // into a single slot.
                            addHorario(Horario.Day.convert(codigo), horario, lista);
                            horarios.put(turma, lista);
                        }
                    }
                }
            }

            //Locais de cada turma
            Elements legenda = document.select("table.meus-horarios-legenda > tbody > tr");
            if (legenda != null) {
                String turno = null;
                for (Element el : legenda) {
                    Elements colunas = el.children();
                    if (colunas.isEmpty()) continue;
                    // A row whose first cell has a bgcolor attribute is a header; the first word
                    // of its second cell becomes the shift prefix for the rows after it, until the
                    // next header. Before any header turno is null, so keys begin with "null".
                    if (colunas.get(0).hasAttr("bgcolor")) {
                        turno = colunas.get(1).text().split("\\s++")[0];
                    } else {
                        // The second cell's first word is the code and its third word the day
                        // code; a description with fewer than three words throws here and ends in
                        // the generic catch.
                        String descricao = colunas.get(1).text();
                        String disciplinaHorario = descricao.split("\\s++")[0];
                        String codigoDia = descricao.split("\\s++")[2];
                        // Built in the same form as the grid cell text, so a legend row is kept
                        // only when that text already exists as a key in horarios.
                        String key = turno + " " + disciplinaHorario;

                        // The room is the text after the last comma, or after the last "::" when
                        // there is no comma; with neither, the whole description is used.
                        String[] split = descricao.split(",");
                        if (split.length == 1) {
                            split = descricao.split("::");
                        }
                        String sala = split[split.length - 1].trim();

                        if (horarios.containsKey(key)) {
                            // A day code that Horario.Day rejects replaces any rooms gathered for
                            // the key with a single room with a null day, which createHorario then
                            // applies to every slot; valid day codes append one pair per legend
                            // row.
                            if (!Horario.Day.isValid(codigoDia)) {
                                List<Pair<String, String>> pairs = new ArrayList<>();
                                pairs.add(new Pair<String, String>(null, sala));
                                locals.put(key, pairs);
                            } else {
                                if (!locals.containsKey(key)) {
                                    List<Pair<String, String>> pairs = new ArrayList<>();
                                    pairs.add(new Pair<String, String>(codigoDia, sala));
                                    locals.put(key, pairs);
                                } else {
                                    locals.get(key).add(new Pair<String, String>(codigoDia, sala));
                                }
                            }
                        }
                    }

                }
            }

            /*****TURMAS*****/
            reportProgress("Obtendo disciplinas...");
            //Obter as turmas
            Elements elements = document.select("section[id=divConteudo]");
            // The class list must hold at least one section; otherwise the import fails instead of
            // returning an empty list.
            if (elements == null || elements.isEmpty()) {
                throw new ImporterException("Não foi possível identificar as disciplinas. Tente novamente.");
            }

            for (Element el : elements) {

                // The link text splits into code, one skipped word and the name, e.g. "ABC123 -
                // Name Here" gives code "ABC123" and name "Name Here". When any selector here
                // matches nothing, first() returns null and the NullPointerException catch below
                // handles it.
                String[] palavras = el.select("h1 > a").first().text().split("\\s++");
                String disciplinaCodigo = palavras[0].trim();
                String disciplinaNome = "";
                for (int i = 2; i < palavras.length; i++) disciplinaNome += palavras[i] + " ";
                disciplinaNome = disciplinaNome.trim();

                Element divInfo = el.select("div").first();
                // The second span of the first div is the semester; a dot goes before its last
                // character, e.g. "20191" becomes "2019.1". An empty span throws.
                String semestre = divInfo.select("span").get(1).text().trim();
                semestre = semestre.substring(0, semestre.length() - 1) + "." + semestre.charAt(semestre.length() - 1);
                // The fourth span loses its last character and the rest must parse as an int for
                // setCreditos below, e.g. "60h" gives "60".
                String creditos = divInfo.select("span").get(3).text().trim();
                creditos = creditos.substring(0, creditos.length() - 1);

                String notas = el.select("div[id$=DetalheNotas]").first().text();
                // Takes the text after the first colon and swaps the decimal comma for a dot, e.g.
                // "Média: 7,5" gives " 7.5", which Double.parseDouble accepts since it trims
                // spaces; it is parsed only for approved or failed results.
                String media = notas.substring(notas.indexOf(":") + 1).replace(",", ".");

                String result = el.select("div[id$=resultadoAluno]").first().text();

                Disciplina disciplina = new Disciplina();
                disciplina.setSemestre(semestre);
                disciplina.setCreditos(Integer.parseInt(creditos));
                // Both counts are derived from the credits, so setCreditos has to run first.
                disciplina.setQuantidadeProvas(calcularQtdeNotas(disciplina.getCreditos()));
                disciplina.setQuantidadeFaltas(calcularQtdeFaltas(disciplina.getCreditos()));
                disciplina.setNome(disciplinaNome);
                setHorarios(disciplina, disciplinaCodigo, horarios, locals);

                // Any result text other than the listed ones, the in-progress message included,
                // leaves status and final average at the Disciplina defaults.
                switch (result) {
                    case APROVADO:
                    case APROVADO_FINAL:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        disciplina.setMediaFinal(Double.parseDouble(media));
                        break;
                    case REPROVADO:
                    case REPROVADO_FINAL:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        disciplina.setMediaFinal(Double.parseDouble(media));
                        break;
                    case REP_FALTA:
                        disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        disciplina.setMediaFinal(0.0);
                        break;
                    case CURSANDO:
                    default:
                        break;

                }

                disciplinas.add(disciplina);


            }

        } catch (java.net.SocketTimeoutException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer caso você esteja utilizando o 3G ou se " +
                    "sua Wifi estiver lenta");
        } catch (java.net.UnknownHostException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
        } catch (javax.net.ssl.SSLHandshakeException e) {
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
     * Returns the inputs unchanged unless the last request landed on the notice page. Otherwise it
     * posts that page's first submit button by name and value together with its hidden inputs,
     * then returns the parsed reply and its response; a notice with no submit button fails the
     * import.
     */
    private Pair<Document, Response> checkAviso(Document document, Response response, OkHttpClient client) throws ImporterException, IOException {
        if(!response.request().url().toString().contains("Avisos/FluxoRevisaoAvaliacao.asp")) {
            return new Pair<>(document, response);
        }
        Log.d(TAG, "importDisciplinas: Passando aviso");
        reportProgress("Carregando página inicial...");
        Element button = document.select("input[type=submit]").first();
        if (button == null) {
            throw new ImporterException("Não foi possível pular o aviso do sistema");
        }
        Elements inputs = document.select("input[type=hidden]");
        FormBody.Builder formBody = new FormBody.Builder().add(button.attr("name"), button.val());
        for (Element el : inputs) {
            formBody.add(el.attr("name"), el.val());
        }
        Request request = new Request.Builder()
                .url(URL_NOTIFICACAO)
                .post(formBody.build())
                .build();

        response = client.newCall(request).execute();
        document = Jsoup.parse(response.body().string());
        response.body().close();
        return new Pair<>(document, response);
    }

    /**
     * Merges a time range into a key's slots: when a slot on the same day ends where the range
     * starts, only its end moves; otherwise a new slot is added. E.g. a slot 07:30 to 08:20
     * followed by "08:20 09:10" becomes 07:30 to 09:10. A range arriving before the one it
     * continues is kept as a separate slot.
     */
    private void addHorario(Horario.Day dia, String[] horario, List<Horario> lista) {
        for (Horario hor : lista) {
            if (hor.getDay().equals(dia) && hor.getEnd().equals(horario[0])) {
                hor.setEnd(horario[1]);
                return;
            }
        }

        Horario hor = new Horario();
        hor.setDay(dia);
        hor.setStart(horario[0]);
        hor.setEnd(horario[1]);

        lista.add(hor);
    }

    /**
     * Runs the import, then, when it found any discipline, stores 3 as the failing average
     * preference unless that value is already saved.
     */
    @Override
    public List<Disciplina> importDisciplinas(Context context, String usuario, String password, String vinculo) throws ImporterException {
        List<Disciplina> disciplinas = importDisciplinas(usuario, password, vinculo);
        if(!disciplinas.isEmpty() && PrefUtils.loadFailingAverage(context) != 3) {
            PrefUtils.saveFailingAverage(context, 3);
        }
        return disciplinas;
    }

    /**
     * Appends one createHorario block for each schedule key that contains the discipline code,
     * separating blocks with a newline. The match is by substring, and the order follows HashMap
     * iteration, so with several matching keys the order of blocks is not fixed. A key with no
     * legend rows passes null rooms, which createHorario accepts.
     */
    private void setHorarios(Disciplina disciplina, String codigoDisciplina, Map<String, List<Horario>> horarios, Map<String, List<Pair<String, String>>> locals) {
        for (Map.Entry<String, List<Horario>> entry : horarios.entrySet()) {
            if (entry.getKey().contains(codigoDisciplina)) {
                if (TextUtils.isEmpty(disciplina.getDetails())) {
                    disciplina.setDetails(createHorario(entry.getValue(), locals.get(entry.getKey())));
                } else {
                    disciplina.setDetails(disciplina.getDetails() + "\n" + createHorario(entry.getValue(), locals.get(entry.getKey())));
                }
            }

        }

    }

    /**
     * Builds one line per slot as "day start end room", joined by newlines. A single room applies
     * to all lines. Otherwise the room is matched by day, and when no day matches, the previous
     * line's room is kept. Without rooms (no legend row for the slot) the lines have none. The
     * horarios list must not be empty.
     */
    private String createHorario(List<Horario> horarios, List<Pair<String, String>> locals) {
        StringBuilder builder = new StringBuilder();
        String local = "";
        boolean localUnico = false;
        if (locals == null) {
            locals = new ArrayList<>();
        }
        Horario horario = horarios.get(0);
        if (locals.size() == 1) {
            localUnico = true;
            local = locals.get(0).second;
        } else {
            for (Pair<String, String> pair : locals) {
                // The first slot takes the room of the first pair whose day code converts to its
                // day; with no match its room stays empty.
                if (horario.getDay() == Horario.Day.convert(pair.first)) {
                    local = pair.second;
                    break;
                }
            }
        }
        builder.append(horario.getDay().toString()).append(" ").append(horario.getStart()).append(" ").append(horario.getEnd()).append(" ").append(local);
        if (horarios.size() > 1) {
            int i = 1;
            do {
                horario = horarios.get(i++);
                if(!localUnico) {
                    for (Pair<String, String> pair : locals) {
                        if (horario.getDay() == Horario.Day.convert(pair.first)) {
                            local = pair.second;
                            break;
                        }
                    }
                }
                builder.append("\n").append(horario.getDay().toString()).append(" ").append(horario.getStart()).append(" ").append(horario.getEnd()).append(" ").append(local);
            } while (i < horarios.size());
        }


        return builder.toString();
    }

    /**
     * Linear search by exact name; returns the first match, or null when none matches.
     */
    private Disciplina getDisciplina(List<Disciplina> disciplinas, String disciplinaNome) {
        for (Disciplina disciplina : disciplinas) {
            if (disciplina.getNome().equals(disciplinaNome))
                return disciplina;
        }
        return null;
    }

    /**
     * Scales with credits in steps of 15: 15 to 59 give 2, 60 to 74 give 3, 75 to 104 give 4, and
     * below 15 or from 105 up give 1. E.g. 60 credits: 60 / 15 = 4, so 3.
     */
    private int calcularQtdeNotas(int credito) {
        switch (credito / 15) {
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
     * Uses the same credit bands as calcularQtdeNotas: 15 to 59 give 4, 60 to 74 give 5, 75 to 104
     * give 6, any other value gives 3. E.g. 45 credits: 45 / 15 = 3, so 4.
     */
    private int calcularQtdeFaltas(int credito) {
        switch (credito / 15) {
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
