/*
 * Logs in to the UFPB SIGAA server. The constructor points the inherited SIGAA settings at UFPB's
 * URLs and login form, and fazerLogin submits that form. The caller must pass in the already
 * parsed login page as doc, because its hidden inputs are sent back in the POST. A reply
 * containing the invalid-credentials message raises AuthenticationImporterException; otherwise the
 * parsed page and its response are returned.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.util.Pair;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.SIGAAImporter;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UFPB_SIGAA_Importer extends SIGAAImporter {

    private static final String TAG = "UFPB_SIGAA_Importer";

    public UFPB_SIGAA_Importer(Importer.ImporterCallback callback) {
        super(ImporterType.UFPB_SIGAA, callback, "https://sigaa.ufpb.br", "https://sigaa.ufpb.br/sigaa/");
        // These inherited fields are set after super returns; fazerLogin posts to URL_LOGIN and
        // uses LOGIN and SENHA as the credential field names.
        URL_LOGIN = URL_BASE + "index.jsf";
        LOGIN = "form:login";
        SENHA = "form:senha";
    }

    @Override
    protected Pair<Document, Response> fazerLogin(String login, String senha, Response res, Document doc, OkHttpClient client) throws AuthenticationImporterException, IOException {
        reportProgress("Tentando fazer login...");
        Elements tokens = doc.select("input[type=hidden]");
        // OkHttp form body with the credentials and the submit button
        FormBody.Builder bodyBuilder = new FormBody.Builder()
                .add(LOGIN, login)
                .add(SENHA, senha)
                .add("form:entrar", "Entrar");
        // Every hidden input in doc is added by its name and value, so the server gets back the
        // state fields its own page carried.
        for (Element token : tokens) {
            bodyBuilder.add(token.attr("name"), token.val());
        }
        FormBody body = bodyBuilder.build();
        // POST request to the login page, then execute it
        Response loginResponse = client.newCall(new Request.Builder()
                .url(URL_LOGIN)
                .post(body)
                .build()).execute();
        Document loginDoc = Jsoup.parse(loginResponse.body().string());
        System.out.println(loginDoc.html());
        loginResponse.body().close();
        // Failure is detected only by this exact message text; any page without it is treated as a
        // successful login.
        Elements usuarioOuSenhaInvalida = loginDoc.getElementsContainingText("Usuário e/ou senha inválidos");
        if (usuarioOuSenhaInvalida != null && !usuarioOuSenhaInvalida.isEmpty()) {
            throw new AuthenticationImporterException();
        }
        return new Pair<>(loginDoc, loginResponse);
    }
}
