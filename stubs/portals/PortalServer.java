/*
 * Stand-in for the university portals the importers read (importer/SIGAAImporter and the SIGAA
 * institutions built on it, and importer/impl/UFCGImporter's Controle Acadêmico Online), which
 * can't be reached from here. One HTTP server on this machine serves both from the students it
 * holds below (login, password, bonds, courses with grades, status and timetable), for the login
 * it is given and the password it checks:
 *
 * - SIGAA, under /sigaa/: the start page (session cookie), logar.do?dispatch=logOn, the notice
 *   page telaAvisoLogon.jsf, the bond list vinculos.jsf and escolhaVinculo.do, the class list
 *   portais/discente/turmas.jsf (which sets a cookie of its own), the classic portal
 *   verPortalDiscente.do (timetable and menu form) and the grades report that the menu form posts
 *   to portais/discente/discente.jsf.
 * - Controle Acadêmico Online, under /ControleAcademicoOnline/Controlador: command=AlunoLogin
 *   (POST), AlunoHistorico and AlunoTurmasListar (which also lists a class the history doesn't).
 *
 * The pages hold only what the importers' jsoup selectors read. Start it with
 *     java stubs/portals/PortalServer.java [port]
 * (default port 8089) and run the app with -Dportal.address=http://127.0.0.1:PORT; tests start it
 * in-process with PortalServer.start(0).
 */
package portals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {

    /** One course: code, name, semester, credits, grade as the portal writes it, status words. */
    static final class Course {
        final String code, name, semester, grade, status, room, schedule;
        final int credits;

        Course(String code, String name, String semester, int credits, String grade, String status,
               String room, String schedule) {
            this.code = code;
            this.name = name;
            this.semester = semester;
            this.credits = credits;
            this.grade = grade;
            this.status = status;
            this.room = room;
            this.schedule = schedule;
        }
    }

    static final class Bond {
        final String name;
        final List<Course> courses;

        Bond(String name, Course... courses) {
            this.name = name;
            this.courses = Arrays.asList(courses);
        }
    }

    static final class Student {
        final String login, password;
        final boolean notice;
        final List<Bond> bonds;

        Student(String login, String password, boolean notice, Bond... bonds) {
            this.login = login;
            this.password = password;
            this.notice = notice;
            this.bonds = Arrays.asList(bonds);
        }
    }

    /** SIGAA students. Statuses are SIGAA's words; a current course has its room and schedule. */
    static final List<Student> SIGAA = Arrays.asList(
            new Student("joao.silva", "segredo1", true,
                    new Bond("CIÊNCIA DA COMPUTAÇÃO",
                            new Course("MAT0101", "CÁLCULO I", "2018.1", 4, "8,5", "APROVADO", null, null),
                            new Course("FIS0101", "FÍSICA I", "2018.1", 4, "4,2", "REPROVADO", null, null),
                            new Course("QUI0101", "QUÍMICA GERAL", "2018.1", 2, "--", "REP. FALTA", null, null),
                            new Course("LET0101", "INGLÊS INSTRUMENTAL", "2018.1", 2, "--", "TRANCADO", null, null),
                            new Course("MAT0102", "CÁLCULO II", "2018.2", 4, "--", "MATRICULADO", "A1", "24M12"),
                            new Course("DIM0102", "ESTRUTURAS DE DADOS", "2018.2", 6, "--", "MATRICULADO", "Lab 3", "35T34"))),
            new Student("maria.souza", "segredo2", false,
                    new Bond("ENGENHARIA CIVIL",
                            new Course("ECV0101", "DESENHO TÉCNICO", "2017.2", 4, "9,0", "APROVADO POR NOTA", null, null),
                            new Course("ECV0102", "TOPOGRAFIA", "2018.1", 4, "--", "MATRICULADO", "B2", "6N12")),
                    new Bond("TÉCNICO EM EDIFICAÇÕES",
                            new Course("EDI0101", "MATERIAIS DE CONSTRUÇÃO", "2016.1", 2, "6,8", "APROVADO", null, null),
                            new Course("EDI0102", "SEGURANÇA DO TRABALHO", "2016.1", 2, "--", "DISPENSADO", null, null))));

    /** Controle Acadêmico Online students (one bond each). */
    static final List<Student> UFCG = Arrays.asList(
            new Student("115110001", "ufcg2019", false,
                    new Bond("CIÊNCIA DA COMPUTAÇÃO",
                            new Course("1109103", "Cálculo Diferencial e Integral I", "2019.1", 4, "7,8", "Aprovado", null, null),
                            new Course("1411167", "Programação I", "2019.1", 4, "9,1", "Aprovado", null, null),
                            new Course("1411180", "Laboratório de Programação I", "2019.1", 4, "3,5", "Reprovado", null, null),
                            new Course("1411306", "Teoria dos Grafos", "2019.2", 4, "-", "Em Curso", "CAA 403", "2 08-10 4 08-10"),
                            new Course("1307117", "Leitura e Produção de Textos", "2019.2", 4, "-", "Trancado", null, null),
                            // Not in the history yet (no status): only the class list shows it.
                            new Course("1411999", "Estágio Supervisionado", "2019.2", 4, null, null, "CAA 101", "6 14-16"))));

    /** A browser session: its student once logged in, the bond in use, whether the notice passed. */
    static final class Session {
        Student student;
        Bond bond;
        boolean noticeSeen;
    }

    private static final String COOKIE = "JSESSIONID";
    private static final String SIGAA_BASE = "/sigaa/";
    private static final String SIGAA_PORTAL = SIGAA_BASE + "portais/discente/discente.jsf";
    private static final String UFCG_BASE = "/ControleAcademicoOnline/Controlador";
    /** Value the portal menu posts for its grades items ("Minhas Notas" and "Boletim"). */
    private static final String MENU_NOTAS = "menu_notas";

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public static PortalServer start(int port) throws IOException {
        PortalServer portal = new PortalServer();
        portal.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        portal.server.createContext(SIGAA_BASE, portal::sigaa);
        portal.server.createContext(UFCG_BASE, portal::ufcg);
        portal.server.start();
        return portal;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Portals at http://127.0.0.1:" + portal.getPort()
                + " (run the app with -Dportal.address=http://127.0.0.1:" + portal.getPort() + ")");
    }

    // ---- SIGAA ----

    private void sigaa(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(SIGAA_BASE.length());
        Map<String, String> params = params(ex);
        Session session = session(ex);

        if (path.equals("logar.do") && "logOn".equals(params.get("dispatch"))) {
            Student student = find(SIGAA, params.get("user.login"), params.get("user.senha"));
            if (student == null) {
                page(ex, "<p class=\"erro\">Usuário e/ou senha inválidos</p>");
                return;
            }
            session.student = student;
            session.bond = student.bonds.size() == 1 ? student.bonds.get(0) : null;
            session.noticeSeen = false;
            redirect(ex, afterLogin(session));
            return;
        }
        if (session.student == null) {
            // Not logged in (or the start page): the login form.
            page(ex, "<form action=\"" + SIGAA_BASE + "logar.do?dispatch=logOn\" method=\"post\">"
                    + "<input name=\"user.login\"><input name=\"user.senha\" type=\"password\"></form>");
            return;
        }
        switch (path) {
            case "telaAvisoLogon.jsf":
                if (ex.getRequestMethod().equals("POST")) {
                    session.noticeSeen = true;
                    redirect(ex, afterLogin(session));
                } else {
                    page(ex, "<p>Aviso: o período de matrícula termina sexta-feira.</p>"
                            + "<form action=\"" + SIGAA_BASE + "telaAvisoLogon.jsf\" method=\"post\">"
                            + "<input type=\"hidden\" name=\"aviso\" value=\"aviso\">"
                            + "<input type=\"submit\" name=\"continuar\" value=\"Continuar\"></form>");
                }
                return;
            case "vinculos.jsf":
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < session.student.bonds.size(); i++) {
                    rows.append("<tr><td>").append(session.student.login).append("</td><td>Discente</td><td>Ativo</td><td>")
                            .append("<a href=\"").append(SIGAA_BASE).append("escolhaVinculo.do?vinculo=").append(i).append("\">")
                            .append(esc(session.student.bonds.get(i).name)).append("</a></td></tr>");
                }
                page(ex, "<table><caption>Ativos</caption><tbody>" + rows + "</tbody></table>"
                        + "<table><caption>Inativos</caption><tbody></tbody></table>");
                return;
            case "escolhaVinculo.do":
                session.bond = session.student.bonds.get(Integer.parseInt(params.get("vinculo")));
                redirect(ex, SIGAA_PORTAL);
                return;
        }
        if (session.bond == null) {
            redirect(ex, afterLogin(session));
            return;
        }
        switch (path) {
            case "portais/discente/turmas.jsf":
                // A cookie of its own, next to the session's.
                ex.getResponseHeaders().add("Set-Cookie", "turmas.ordem=periodo; Path=/");
                page(ex, "<table class=\"listagem\"><tbody>" + turmas(session.bond) + "</tbody></table>"
                        + "<a href=\"" + SIGAA_BASE + "verPortalDiscente.do\">Portal do Discente</a>");
                return;
            case "portais/discente/discente.jsf":
                if (ex.getRequestMethod().equals("POST") && MENU_NOTAS.equals(params.get("jscook_action"))) {
                    page(ex, relatorio(session.bond));
                    return;
                }
                // fall through: the portal itself
            case "verPortalDiscente.do":
                page(ex, portal(session.bond));
                return;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
        }
    }

    private static String afterLogin(Session session) {
        if (session.student.notice && !session.noticeSeen) return SIGAA_BASE + "telaAvisoLogon.jsf";
        if (session.bond == null) return SIGAA_BASE + "vinculos.jsf";
        return SIGAA_PORTAL;
    }

    /** Class list: a "periodo" row per semester, then "CODE - NAME", class, credits, schedule, room. */
    private static String turmas(Bond bond) {
        StringBuilder html = new StringBuilder();
        String semester = null;
        for (Course c : bond.courses) {
            if (!c.semester.equals(semester)) {
                semester = c.semester;
                html.append("<tr><td class=\"periodo\" colspan=\"5\">").append(semester).append("</td></tr>");
            }
            // The class column is always 01 here, while the real class list names each course's
            // own class.
            html.append("<tr><td>").append(c.code).append(" - ").append(esc(c.name)).append("</td><td>01</td><td>")
                    .append(c.credits).append(" cr</td><td>").append(orEmpty(c.schedule)).append("</td><td>")
                    .append(esc(orEmpty(c.room))).append("</td></tr>");
        }
        return html.toString();
    }

    /** Classic portal: the current timetable and the menu form with its four hidden inputs. */
    private static String portal(Bond bond) {
        StringBuilder rows = new StringBuilder();
        for (Course c : bond.courses) {
            if (c.schedule != null) {
                rows.append("<tr><td>").append(esc(c.name)).append("</td><td>").append(esc(c.room))
                        .append("</td><td>").append(c.schedule).append("</td></tr>");
            }
        }
        return "<div id=\"turmas-portal\"><table><tbody>" + rows + "</tbody></table></div>"
                + "<form id=\"menu:form_menu_discente\" action=\"" + SIGAA_PORTAL + "\" method=\"post\">"
                + "<input type=\"hidden\" name=\"menu:form_menu_discente\" value=\"menu:form_menu_discente\">"
                + "<input type=\"hidden\" name=\"id\" value=\"1\">"
                + "<input type=\"hidden\" name=\"jscook_action\" value=\"\">"
                + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"j_id1\">"
                + "<script type=\"text/javascript\">cmDraw('menu', [[null, 'Ensino', null, null], "
                + "[null, 'Minhas Notas', '" + MENU_NOTAS + "', null], [null, 'Boletim', '" + MENU_NOTAS
                + "', null]]);</script></form>";
    }

    /** Grades report: one table per semester; code, name, class, grade, absences, status. */
    private static String relatorio(Bond bond) {
        Map<String, StringBuilder> semesters = new LinkedHashMap<>();
        for (Course c : bond.courses) {
            // Each row gives class 01 and 0 absences, whatever the course. The real report shows
            // each student's own class and absence count.
            semesters.computeIfAbsent(c.semester, s -> new StringBuilder())
                    .append("<tr><td>").append(c.code).append("</td><td>").append(esc(c.name))
                    .append("</td><td>01</td><td>").append(c.grade).append("</td><td>0</td><td>")
                    .append(c.status).append("</td></tr>");
        }
        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, StringBuilder> s : semesters.entrySet()) {
            html.append("<table class=\"tabelaRelatorio\"><caption>").append(s.getKey()).append("</caption>")
                    .append("<thead><tr><th>Código</th><th>Componente</th><th>Turma</th><th>Média</th>")
                    .append("<th>Faltas</th><th>Situação</th></tr></thead><tbody>").append(s.getValue())
                    .append("</tbody></table>");
        }
        return html.toString();
    }

    // ---- Controle Acadêmico Online ----

    private void ufcg(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        Session session = session(ex);
        String command = params.get("command");

        if ("AlunoLogin".equals(command)) {
            Student student = find(UFCG, params.get("login"), params.get("senha"));
            if (student == null) {
                page(ex, "ERRO NA AUTENTICAÇÃO", "<p>Matrícula inválida ou senha incorreta.</p>");
                return;
            }
            session.student = student;
            session.bond = student.bonds.get(0);
            page(ex, "<p>Bem-vindo(a), " + student.login + "</p>");
            return;
        }
        if (session.student == null) {
            page(ex, "<form method=\"post\"><input name=\"login\"><input name=\"senha\" type=\"password\"></form>");
            return;
        }
        StringBuilder rows = new StringBuilder();
        if ("AlunoHistorico".equals(command)) {
            // código, nome, tipo, créditos, carga horária, média, situação, período
            for (Course c : session.bond.courses) {
                if (c.status == null) continue;
                rows.append("<tr><td>").append(c.code).append("</td><td>").append(esc(c.name))
                        .append("</td><td>Obrigatória</td><td>").append(c.credits).append("</td><td>")
                        .append(c.credits * 15).append("</td><td>").append(c.grade).append("</td><td>")
                        .append(c.status).append("</td><td>").append(c.semester).append("</td></tr>");
            }
            page(ex, "<div id=\"disciplinas\"><table><thead><tr><th>Código</th><th>Disciplina</th><th>Tipo</th>"
                    + "<th>Créditos</th><th>CH</th><th>Média</th><th>Situação</th><th>Período</th></tr></thead>"
                    + "<tbody>" + rows + "</tbody></table></div>");
        } else if ("AlunoTurmasListar".equals(command)) {
            // a header row, then: número, código, nome, turma, horário
            int n = 1;
            for (Course c : session.bond.courses) {
                if (c.schedule != null) {
                    rows.append("<tr><td>").append(n++).append("</td><td>").append(c.code).append("</td><td>")
                            .append(esc(c.name)).append("</td><td>01</td><td>").append(c.schedule)
                            .append(" (").append(esc(c.room)).append(")</td></tr>");
                }
            }
            page(ex, "<table><tr><th>#</th><th>Código</th><th>Disciplina</th><th>Turma</th><th>Horário</th></tr>"
                    + rows + "</table>");
        } else {
            page(ex, "<p>Comando desconhecido</p>");
        }
    }

    // ---- HTTP plumbing ----

    private static Student find(List<Student> students, String login, String password) {
        for (Student s : students) {
            if (s.login.equals(login) && s.password.equals(password)) return s;
        }
        return null;
    }

    /** The session named by the request's cookie; a new one (and its cookie) when there is none. */
    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session();
        sessions.put(id, session);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        return session;
    }

    /** Query string and form body parameters, decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), params);
        if (ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            decode(body.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void page(HttpExchange ex, String body) throws IOException {
        page(ex, "Portal", body);
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
