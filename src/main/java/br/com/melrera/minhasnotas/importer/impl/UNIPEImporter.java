/*
 * Logs into a web-forms portal with Jsoup and fetches the academic history page. Both
 * importDisciplinas overloads repeat the same steps: GET the login page for cookies and the two
 * state fields, POST them back with the credentials, check the response head for an error marker,
 * then GET the history page using the merged cookies. The Context overload then renders that page
 * in a WebView whose JavaScript interface shows the resulting HTML in a dialog, while the other
 * overload prints the history grid's text. Neither overload adds anything to the list it returns,
 * so the result is always empty.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import java.io.IOException;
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

public class UNIPEImporter extends Importer {

    /**
     * Set only by the Context overload and read by MyJavaScriptInterface to build its dialog; it
     * stays null if only the other overload has run.
     */
    private Context context;
    private final String URL_BASE = "https://academico.unipe.br/Corpore.Net/";
    private final String URL_LOGIN = "https://academico.unipe.br/Corpore.Net/Login.aspx";
    private final String LOGIN = "txtUser";
    private final String SENHA = "txtPass";
    /**
     * Hidden page-state fields that must be sent back unchanged with the login POST.
     */
    private final String VIEW_STATE = "__VIEWSTATE";
    private final String EVENT_VALIDATION = "__EVENTVALIDATION";

    /**
     * Column positions of a seven-column history row, numbered 0 to 6, matching the modulus in
     * nextItem.
     */
    private final int CODIGO = 0;
    private final int NOME_DISCIPLINA = 1;
    private final int CR = 2;
    private final int CH = 3;
    private final int PERIODO = 4;
    private final int MEDIA = 5;
    private final int SITUACAO = 6;

    private final String REP_FALTA = "REP.FALTA";
    private final String TRANCADO = "TRANCADO";
    private final String DISPENSA = "DISPENSA";
    private final String APROVADO = "APROVADO";
    private final String REPROVADO = "REPROVADO";
    /**
     * Searched for in the head text of the login response; its presence marks a failed login.
     */
    private final String ERRO_AUTENTICACAO = "ErrorPage";

    public UNIPEImporter(ImporterCallback callback) {
        super(ImporterType.UFPB, callback);
    }

    /**
     * Performs the same login as the other overload, then hands the history HTML to a WebView. The
     * method returns as soon as loading starts, before the page finishes or any dialog appears.
     */
    @Override
    public List<Disciplina> importDisciplinas(Context context, String matricula, String senha, String vinculo) throws ImporterException {
        this.context = context;
        List<Disciplina> disciplinas = new ArrayList<>();
        try {
            System.out.println("####################### Abrindo página de login");
            Connection.Response response = Jsoup.connect(URL_LOGIN)
                    .method(Connection.Method.GET)
                    .execute();
            // This map is reused and later extended with the login cookies, so it carries both
            // sets into the history request.
            Map<String, String> cookies = response.cookies();
            Document document = response.parse();

            // first() returns null when the field is missing, and the NullPointerException from
            // val() is not caught by the handlers below, so it reaches the caller as is.
            Element viewState = document.select("input[name="+VIEW_STATE+"]").first();
            System.out.println(VIEW_STATE + ":" +viewState.val());

            Element eventValidation = document.select("input[name="+EVENT_VALIDATION+"]").first();
            System.out.println(EVENT_VALIDATION + ":" +eventValidation.val());


            System.out.println("######################### Tentando fazer login");
            // The login POST carries both state fields, the credentials and the fixed alias and
            // button values that the form submits.
            response = Jsoup.connect(URL_LOGIN)
                    .cookies(cookies)
                    .data(VIEW_STATE, viewState.val())
                    .data(EVENT_VALIDATION, eventValidation.val())
                    .data(LOGIN, matricula)
                    .data(SENHA, senha)
                    .data("ddlAlias","CorporeRM")
                    .data("btnLogin","Acessar")
                    .method(Connection.Method.POST)
                    .execute();
            // The cookies set by the login response are merged into those from the GET, so the
            // session cookie still goes to the history request.
            cookies.putAll(response.cookies());
            document = response.parse();
            if(document.head().text().contains(ERRO_AUTENTICACAO)) {
                throw new AuthenticationImporterException();
            }
            // Throws an uncaught NullPointerException if the logged-in user span is absent.
            System.out.println("Usuário autenticado: "+document.select(".tb_UserSpan").first().text());
            document = Jsoup.connect("https://academico.unipe.br/Corpore.Net/Main.aspx?SelectedMenuIDKey=mnHistorico&ActionID=EduHistoricoEnsSupActionWeb")
                    .cookies(cookies)
                    .get();
            System.out.println(document.outerHtml());
            // Android requires WebView to be created and used on the UI thread, so this overload
            // only works when called there.
            final WebView browser = new WebView(context);
            browser.getSettings().setJavaScriptEnabled(true);
            // The object becomes window.HTMLOUT inside the page; only its @JavascriptInterface
            // methods can be called from script.
            browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Once the page has loaded, script reads the html element's inner markup and
                    // passes it, wrapped in head tags, to showHTML.
                    browser.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            });
            // The base URL lets relative links in the fetched HTML resolve against the portal.
            browser.loadDataWithBaseURL(URL_BASE, document.outerHtml(), "text/html", "UTF-8", null);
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
        } catch (IOException e) {
            e.printStackTrace();
            throw new ImporterException(e);
        }
        return disciplinas;
    }

    /**
     * Runs the same login and history fetch without a WebView and prints the text of the first
     * .EduGridMain element; element.text() throws an uncaught NullPointerException if that grid is
     * missing.
     */
    @Override
    public List<Disciplina> importDisciplinas(String matricula, String senha, String vinculo) throws ImporterException {
        List<Disciplina> disciplinas = new ArrayList<>();
        try {
            System.out.println("####################### Abrindo página de login");
            Connection.Response response = Jsoup.connect(URL_LOGIN)
                    .method(Connection.Method.GET)
                    .execute();
            Map<String, String> cookies = response.cookies();
            Document document = response.parse();

            Element viewState = document.select("input[name="+VIEW_STATE+"]").first();
            System.out.println(VIEW_STATE + ":" +viewState.val());

            Element eventValidation = document.select("input[name="+EVENT_VALIDATION+"]").first();
            System.out.println(EVENT_VALIDATION + ":" +eventValidation.val());


            System.out.println("######################### Tentando fazer login");
            response = Jsoup.connect(URL_LOGIN)
                    .cookies(cookies)
                    .data(VIEW_STATE, viewState.val())
                    .data(EVENT_VALIDATION, eventValidation.val())
                    .data(LOGIN, matricula)
                    .data(SENHA, senha)
                    .data("ddlAlias","CorporeRM")
                    .data("btnLogin","Acessar")
                    .method(Connection.Method.POST)
                    .execute();
            cookies.putAll(response.cookies());
            document = response.parse();
            if(document.head().text().contains(ERRO_AUTENTICACAO)) {
                throw new AuthenticationImporterException();
            }
            System.out.println("Usuário autenticado: "+document.select(".tb_UserSpan").first().text());
            document = Jsoup.connect("https://academico.unipe.br/Corpore.Net/Main.aspx?SelectedMenuIDKey=mnHistorico&ActionID=EduHistoricoEnsSupActionWeb")
                    .cookies(cookies)
                    .get();
            System.out.println(document.outerHtml());
            Element element = document.select(".EduGridMain").first();
            System.out.println(element.text());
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
        } catch (IOException e) {
            e.printStackTrace();
            throw new ImporterException(e);
        }
        return disciplinas;
    }



    /**
     * Steps through column indices 0 to 6 and wraps around: 6 gives 0.
     */
    private int nextItem(int index) {
        return (index + 1) % 7;
    }

    /**
     * Uses cr directly, with no division: 1–3 gives 2, 4 gives 3, 5–6 gives 4, and anything else
     * gives 1.
     */
    private int calculateQtdeNotas(int cr) {
        switch (cr) {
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
     * An inner, non-static class so that it can read the outer context field.
     */
    class MyJavaScriptInterface {

        /**
         * Shows the received HTML as the message of a non-cancelable dialog that only the OK
         * button dismisses.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            new AlertDialog.Builder(context)
                    .setTitle("HTML")
                    .setMessage(html)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
        }
    }
}
