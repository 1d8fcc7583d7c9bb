/*
 * Stub server (stubs/server): a small working stand-in for the utility's HTTP back end, which can't be
 * had here, written from the app's own calls (JDK HttpServer + Gson). It answers every call of the app
 * under http://localhost:<port>/api from the data of dados.json and keeps what the app posts (service
 * requests, push tokens) in memory. Start: main (port from -Dstub.port, env STUB_PORT, default 8089;
 * data from -Dstub.data, default stubs/server/dados.json), or StubServer.start(port) from a test.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    public static final String BASE = "/api";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final Locale BR = new Locale("pt", "BR");

    private final HttpServer http;
    private final Dados dados;
    private final AtomicInteger proximoRa;
    private final List<JsonObject> solicitacoes = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> solicitacoesSemMatricula = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<Integer, List<JsonObject>> pendentes = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> tokens = new ConcurrentHashMap<>();
    private volatile String latestVersion = System.getProperty("stub.latestVersion");
    private volatile int codigoRecusa = 200;
    private final Set<String> falhas = ConcurrentHashMap.newKeySet();

    private StubServer(int port, Path arquivoDados) throws IOException {
        dados = new Dados(arquivoDados);
        proximoRa = new AtomicInteger(dados.maiorRa() + 1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE + "/", this::atende);
        http.start();
    }

    /** Starts the server on port (0 picks a free one) with the data file of -Dstub.data. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stub.data", "stubs/server/dados.json")));
    }

    public static StubServer start(int port, Path arquivoDados) throws IOException {
        return new StubServer(port, arquivoDados);
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + BASE;
    }

    /** Bodies posted to /servicos/solicitacao (E11/E12), accepted or not, in arrival order. */
    public List<JsonObject> getSolicitacoes() {
        synchronized (solicitacoes) {
            return new ArrayList<>(solicitacoes);
        }
    }

    /** Bodies posted to /servicos/solicitacao-sem-matricula (M2), the queue in arrival order. */
    public List<JsonObject> getSolicitacoesSemMatricula() {
        synchronized (solicitacoesSemMatricula) {
            return new ArrayList<>(solicitacoesSemMatricula);
        }
    }

    /** Push tokens posted to /firebase/token (M1), each with its matrículas. */
    public Map<String, List<Integer>> getTokens() {
        return new HashMap<>(tokens);
    }

    /** The version name that E18 answers: the one set here, else -Dstub.latestVersion, else the data's. */
    public String getLatestVersion() {
        return latestVersion != null ? latestVersion : dados.raiz.getAsJsonObject("versao").get("nome").getAsString();
    }

    /** Changes a field of an imóvel's record (e.g. its cpf or cnpj), as the utility's records change. */
    public void setImovel(String matricula, String campo, String valor) {
        dados.busca("imoveis", "matricula", matricula).addProperty(campo, valor);
    }

    /** Sets the HTTP code of a refused E11/E12 reply (its body still carries error and msg); 200 unless set. */
    public void setCodigoRecusa(int codigo) {
        codigoRecusa = codigo;
    }

    /** Answers the next call of the path (after /api, e.g. /imoveis/matricula/1020304) with 500, as a server failing once. */
    public void failOnce(String caminho) {
        falhas.add(caminho);
    }

    /** Sets the version name that E18 answers; null goes back to the data's. */
    public void setLatestVersion(String nome) {
        latestVersion = nome;
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("STUB_PORT");
        int port = Integer.parseInt(System.getProperty("stub.port", env != null ? env : "8089"));
        StubServer s = start(port);
        System.out.println("Stub server at " + s.getBaseUrl() + " (data " + System.getProperty("stub.data", "stubs/server/dados.json") + ")");
    }

    private static final class Resposta {
        final int codigo;
        final String tipo;
        final byte[] corpo;

        Resposta(int codigo, String tipo, byte[] corpo) {
            this.codigo = codigo;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    private static Resposta json(JsonElement e) {
        return new Resposta(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(UTF_8));
    }

    private static Resposta texto(int codigo, String t) {
        return new Resposta(codigo, "text/plain; charset=utf-8", t.getBytes(UTF_8));
    }

    private static Resposta naoEncontrado(String o) {
        return texto(404, "Não encontrado: " + o);
    }

    private void atende(HttpExchange ex) throws IOException {
        Resposta r;
        try {
            r = rota(ex);
        } catch (Exception e) {
            r = texto(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.tipo);
        ex.sendResponseHeaders(r.codigo, r.corpo.length == 0 ? -1 : r.corpo.length);
        ex.getResponseBody().write(r.corpo);
        ex.close();
    }

    private Resposta rota(HttpExchange ex) throws Exception {
        String c = ex.getRequestURI().getPath().substring(BASE.length());
        if (falhas.remove(c)) return texto(500, "Falha");
        String[] p = c.split("/");
        String query = ex.getRequestURI().getRawQuery();
        boolean post = c.equals("/servicos/solicitacao") || c.equals("/servicos/solicitacao-sem-matricula") || c.equals("/firebase/token");
        if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) return texto(405, "Método não permitido");

        // Calls the app makes without the "key" header: bill PDF, CND PDF, version name, push image.
        if (p.length == 4 && p[1].equals("faturas") && p[2].equals("pdf")) return pdfFatura(p[3]);
        if (p.length == 3 && p[1].equals("cnd")) return cnd(p[2]);
        if (c.equals("/versao/nome")) return texto(200, getLatestVersion());
        if (p.length == 4 && p[1].equals("feeds") && p[3].equals("imagem")) {
            JsonObject f = dados.busca("feeds", "id", p[2]);
            return f == null ? naoEncontrado("Feed") : new Resposta(200, "image/png", imagemFeed(f));
        }

        String chave = ex.getRequestHeaders().getFirst("key");
        if (chave == null) return texto(401, "Cabeçalho key ausente");
        if (!chave.equals(dados.raiz.get("chaveApi").getAsString())) return texto(403, "Chave inválida");

        if (post) {
            JsonObject corpo = new JsonParser().parse(new String(le(ex.getRequestBody()), UTF_8)).getAsJsonObject();
            if (c.equals("/firebase/token")) return token(corpo);
            if (c.equals("/servicos/solicitacao")) return solicitacao(corpo);
            solicitacoesSemMatricula.add(corpo);
            JsonObject r = new JsonObject();
            r.addProperty("error", 0);
            r.addProperty("msg", "Solicitação na fila para geração de protocolo, posição " + solicitacoesSemMatricula.size() + ".");
            return json(r);
        }
        if (p.length == 4 && p[1].equals("imoveis")) {
            if (p[2].equals("matricula")) {
                JsonObject i = dados.imovel(p[3]);
                if (i == null) return naoEncontrado("Imóvel");
                JsonArray a = new JsonArray();
                a.add(i);
                return json(a);
            }
            JsonArray a = p[2].equals("cpf") ? dados.imoveisDoDocumento("cpf", p[3], 11)
                    : p[2].equals("cnpj") ? dados.imoveisDoDocumento("cnpj", p[3], 14) : new JsonArray();
            return a.size() == 0 ? naoEncontrado("Imóvel") : json(a);
        }
        if (c.equals("/imoveis")) {
            JsonArray a = new JsonArray();
            for (String ids : parametros(query, "ids"))
                for (String id : ids.split(",")) {
                    JsonObject i = dados.imovel(id);
                    if (i != null) a.add(i);
                }
            return json(a);
        }
        if (p.length == 3 && p[1].equals("faturas")) {
            JsonObject i = dados.imovel(p[2]);
            JsonArray a = i == null ? new JsonArray() : dados.faturas(i.get("matricula").getAsInt());
            return a.size() == 0 ? naoEncontrado("Fatura") : json(a);
        }
        if (c.equals("/feeds/ids")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : dados.lista("feeds")) {
                JsonObject i = new JsonObject();
                i.add("i", e.getAsJsonObject().get("id"));
                a.add(i);
            }
            return json(a);
        }
        if (c.equals("/feeds")) {
            JsonArray a = new JsonArray();
            for (String ids : parametros(query, "ids"))
                for (String id : ids.split(",")) {
                    JsonObject f = dados.busca("feeds", "id", id);
                    if (f == null) continue;
                    JsonObject feed = new JsonObject();
                    feed.add("id", f.get("id"));
                    feed.add("priority", f.get("priority"));
                    feed.add("description", f.get("description"));
                    feed.addProperty("image", Base64.getEncoder().encodeToString(imagemFeed(f)));
                    a.add(feed);
                }
            return json(a);
        }
        if (p.length == 3 && p[1].equals("servicos")) {
            JsonObject i = dados.imovel(p[2]);
            if (i == null) return naoEncontrado("Imóvel");
            JsonArray a = new JsonArray();
            for (JsonObject s : dados.servicosEncerrados(i)) a.add(s);
            for (JsonObject s : pendentesDe(i.get("matricula").getAsInt())) a.add(s);
            return a.size() == 0 ? naoEncontrado("Serviço") : json(a);
        }
        if (p.length == 3 && p[1].equals("vencimentos")) {
            JsonArray dias = dados.raiz.getAsJsonObject("vencimentos").getAsJsonArray(p[2]);
            if (dias == null) return naoEncontrado("Grupo de faturamento");
            StringBuilder linha = new StringBuilder();
            for (JsonElement d : dias) linha.append(linha.length() == 0 ? "" : ",").append(d.getAsInt());
            return texto(200, linha.toString());
        }
        if (c.equals("/gerencias")) return json(dados.lista("gerencias"));
        if (p.length == 3 && p[1].equals("gerencias")) {
            JsonObject g = dados.busca("gerencias", "id", p[2]);
            if (g == null) return naoEncontrado("Gerência");
            JsonArray a = new JsonArray();
            a.add(g);
            return json(a);
        }
        if (p.length == 3 && p[1].equals("empresas-cobranca")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : dados.lista("empresasCobranca")) {
                JsonObject emp = e.getAsJsonObject().deepCopy();
                for (JsonElement g : emp.remove("gerencias").getAsJsonArray())
                    if (g.getAsString().equals(p[2])) a.add(emp);
            }
            return a.size() == 0 ? naoEncontrado("Empresa de cobrança") : json(a);
        }
        if (c.startsWith("/cracha/")) return cracha(c.substring("/cracha/".length()) + (query == null ? "" : "?" + ex.getRequestURI().getQuery()));
        if (c.equals("/versao/apk")) {
            String apk = dados.raiz.getAsJsonObject("versao").get("apk").getAsString();
            byte[] b = Files.readAllBytes(dados.pasta.resolve(apk));
            StringBuilder md5 = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(b)) md5.append(String.format("%02x", d));
            JsonObject v = new JsonObject();
            v.addProperty("md5", md5.toString());
            v.addProperty("data", Base64.getEncoder().encodeToString(b));
            return json(v);
        }
        if (p.length == 3 && p[1].equals("medicoes")) {
            JsonObject i = dados.imovel(p[2]);
            if (i == null) return naoEncontrado("Imóvel");
            List<String> min = parametros(query, "minRef"), max = parametros(query, "maxRef");
            return json(dados.medicoes(i, min.isEmpty() ? 0 : Integer.parseInt(min.get(0)),
                    max.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(max.get(0))));
        }
        return naoEncontrado("Recurso " + c);
    }

    private static List<String> parametros(String query, String nome) {
        List<String> r = new ArrayList<>();
        if (query != null)
            for (String par : query.split("&"))
                if (par.startsWith(nome + "=")) r.add(par.substring(nome.length() + 1));
        return r;
    }

    private static byte[] le(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static String texto(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int inteiro(JsonObject o, String chave, int padrao) {
        JsonElement e = o.get(chave);
        return e == null || e.isJsonNull() ? padrao : e.getAsInt();
    }

    private List<JsonObject> pendentesDe(int matricula) {
        return pendentes.computeIfAbsent(matricula, m -> Collections.synchronizedList(new ArrayList<JsonObject>()));
    }

    /**
     * E11/E12: a service request with matrícula. Types left at -1 come from the request type. Accepted:
     * a new RA and protocol, listed as PENDENTE by E10. Refused (unknown matrícula or type): error != 0
     * with a message, in HTTP 200 unless setCodigoRecusa set another code.
     */
    private Resposta solicitacao(JsonObject s) {
        solicitacoes.add(s);
        JsonObject r = new JsonObject();
        String matricula = texto(s, "matricula");
        JsonObject imovel = matricula == null ? null : dados.imovel(matricula);
        int especificacao = inteiro(s, "tipoEspecificacao", -1);
        JsonArray tipo = dados.raiz.getAsJsonObject("tipos").getAsJsonArray(String.valueOf(inteiro(s, "type", -1)));
        if (especificacao < 0 && tipo != null) especificacao = tipo.get(1).getAsInt();
        JsonObject esp = dados.especificacao(especificacao);
        if (imovel == null || esp == null) {
            r.addProperty("error", imovel == null ? 1 : 2);
            r.addProperty("msg", imovel == null ? "Matrícula " + matricula + " não encontrada." : "Tipo de solicitação desconhecido.");
            return new Resposta(codigoRecusa, "application/json; charset=utf-8", GSON.toJson(r).getBytes(UTF_8));
        }
        String endereco = texto(s, "enderecoManual");
        if (endereco == null || endereco.trim().isEmpty()) endereco = texto(s, "autoAddress");
        int ra = proximoRa.getAndIncrement();
        JsonObject resumo = dados.resumo(imovel, ra, especificacao, "PENDENTE", texto(s, "obs"), endereco, Dados.agora());
        pendentesDe(imovel.get("matricula").getAsInt()).add(resumo);
        r.addProperty("error", 0);
        r.addProperty("msg", "Solicitação registrada: " + esp.get("nome").getAsString() + ".");
        r.addProperty("registroAtendimento", String.valueOf(ra));
        r.addProperty("ordemServico", "");
        r.addProperty("dataPrevistaAtendimento", Dados.hoje().plusDays(esp.get("prazo").getAsInt()).toString());
        r.add("numeroProtocolo", resumo.get("nrProtocolo"));
        return json(r);
    }

    /** M1: the new token takes the matrículas; the old token's entry goes. */
    private Resposta token(JsonObject t) {
        String novo = texto(t, "newToken"), antigo = texto(t, "oldToken");
        if (novo == null) return texto(400, "newToken ausente");
        List<Integer> matriculas = new ArrayList<>();
        if (t.has("matriculas") && t.get("matriculas").isJsonArray())
            for (JsonElement m : t.getAsJsonArray("matriculas")) matriculas.add(m.getAsInt());
        if (antigo != null) tokens.remove(antigo);
        tokens.put(novo, matriculas);
        JsonObject r = new JsonObject();
        r.addProperty("token", novo);
        r.add("matriculas", GSON.toJsonTree(matriculas));
        return json(r);
    }

    private byte[] imagemFeed(JsonObject f) throws IOException {
        return Documentos.png(Documentos.cartaz(f.get("largura").getAsInt(), f.get("altura").getAsInt(), Color.decode(f.get("cor").getAsString())));
    }

    /** E17: "<qr text>/<w>/<h>/<qrw>/<qrh>"; the photo and the QR code drawn at those sizes. */
    private Resposta cracha(String resto) throws Exception {
        String[] partes = resto.split("/", -1);
        int n = partes.length;
        if (n < 5) return naoEncontrado("Crachá");
        int[] t = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!partes[n - 4 + i].matches("\\d{1,4}")) return naoEncontrado("Crachá");
            t[i] = Math.max(1, Integer.parseInt(partes[n - 4 + i]));
        }
        JsonObject c = dados.busca("crachas", "qr", String.join("/", Arrays.copyOf(partes, n - 4)));
        if (c == null) return naoEncontrado("Crachá");
        JsonObject r = new JsonObject();
        for (String k : new String[]{"nome", "funcao", "cpf", "matricula"}) r.add(k, c.get(k));
        r.addProperty("foto", Base64.getEncoder().encodeToString(Documentos.png(Documentos.foto(t[0], t[1], Color.decode(c.get("cor").getAsString())))));
        r.addProperty("qrCode", Base64.getEncoder().encodeToString(Documentos.png(Documentos.qrCode(c.get("qr").getAsString(), t[2], t[3]))));
        JsonArray a = new JsonArray();
        a.add(r);
        return json(a);
    }

    private static String endereco(JsonObject i) {
        String compl = texto(i, "complemento");
        return texto(i, "tipoLogradouro") + " - " + texto(i, "nomeLogradouro") + ", " + (compl == null || compl.isEmpty() ? "" : compl + ", ")
                + texto(i, "numero") + ", " + texto(i, "bairro") + " - " + texto(i, "municipio");
    }

    private static String dia(String iso) {
        return LocalDate.parse(iso).format(DIA);
    }

    /** E6: the PDF copy of one bill, from its data. */
    private Resposta pdfFatura(String id) {
        JsonObject dado = dados.busca("faturas", "id", id);
        if (dado == null) return naoEncontrado("Fatura");
        JsonObject f = dados.fatura(dado);
        JsonObject i = dados.imovel(dado.get("matricula").getAsString());
        boolean paga = texto(f, "dataPagamento") != null;
        boolean vencida = !paga && LocalDate.parse(texto(f, "vencimento")).isBefore(Dados.hoje());
        byte[] pdf = Documentos.pdf(Arrays.asList(
                "Fatura de água e esgoto - 2ª via",
                "Fatura nº " + id + "    Matrícula: " + texto(i, "matricula"),
                "Cliente: " + texto(i, "nome"),
                "Endereço: " + endereco(i),
                "Referência: " + LocalDate.parse(texto(f, "referencia")).format(DateTimeFormatter.ofPattern("MM/yyyy")),
                "Vencimento: " + dia(texto(f, "vencimento")),
                "Valor: R$ " + String.format(BR, "%,.2f", f.get("valor").getAsDouble()),
                "Situação: " + (paga ? "PAGA em " + dia(texto(f, "dataPagamento")) : vencida ? "VENCIDA" : "EM ABERTO"),
                "Código de barras: " + texto(f, "codBarras")));
        return new Resposta(200, "application/pdf", pdf);
    }

    /** E7: the debt-clearance certificate of a matrícula; 409 while it has debt (utility or collection). */
    private Resposta cnd(String matricula) {
        JsonObject i = dados.imovel(matricula);
        if (i == null) return naoEncontrado("Imóvel");
        if (i.get("valorCaema").getAsDouble() > 0 || i.get("valorCobranca").getAsDouble() > 0)
            return texto(409, "A matrícula " + matricula + " possui débitos; a certidão não pode ser emitida.");
        String doc = texto(i, "cpf") != null ? "CPF " + texto(i, "cpf") : "CNPJ " + texto(i, "cnpj");
        byte[] pdf = Documentos.pdf(Arrays.asList(
                "Certidão Negativa de Débitos",
                "Certificamos que a matrícula " + matricula + ", em nome de " + texto(i, "nome") + " (" + doc + "),",
                "situada em " + endereco(i) + ",",
                "não possui débitos vencidos nesta data.",
                "Emitida em " + Dados.hoje().format(DIA) + "."));
        return new Resposta(200, "application/pdf", pdf);
    }
}
