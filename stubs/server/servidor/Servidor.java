/* Stand-in for the servers the app calls (HTTP on 127.0.0.1:80, FTP on 127.0.0.1:21; stubs/hosts
 * points their names here). Started in-process by the tests and the start: see README. It keeps its
 * state (clients, tokens, occurrences, uploaded files) and computes every answer from the request and
 * that state; cities, nicknames, roads and known clients come from stubs/server/dados.txt. */
package servidor;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Servidor {
    private static final String DADOS = "stubs/server/dados.txt";
    private static final String LOGO = "stubs/server/logo.png";
    private static Servidor instancia;

    /** Cities each server serves: "ouvirvoce" and "callvox". */
    private final Map<String, List<String>> cidades = new HashMap<>();
    private final Map<String, String> apelidos = new HashMap<>();
    private final List<String> logos = new ArrayList<>();
    private final List<String[]> ruas = new ArrayList<>();
    /** Clients by phone: codigo, nome, cidade, senha, then what GCM_Tokens_2.php sent. */
    public final Map<String, Map<String, String>> clientes = new LinkedHashMap<>();
    /** Tokens sent by GCM_Tokens.php, with their stores. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Occurrences by protocol: the parameters of GravaForm2.php (edited by EditaForm.php) and "status". */
    public final Map<String, Map<String, String>> ocorrencias = new LinkedHashMap<>();
    /** Messages of Notificacao.php. */
    public final List<String> notificacoes = Collections.synchronizedList(new ArrayList<String>());
    /** Hosts that drop each connection unanswered: the network failing on the way. */
    public final java.util.Set<String> foraDoAr = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** FTP homes: FTP_USER's (fotos/) and FTP_USER_PLACEHOLDER's (web/Erros/). */
    public final File ftpFotos, ftpErros;
    private int proximoProtocolo, proximoCliente;

    private Servidor(File raiz) throws IOException {
        ftpFotos = new File(raiz, "app-server");
        ftpErros = new File(raiz, "reports");
        limpa();
        final ServerSocket http = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = http.accept();
                    new Thread(() -> atende(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "servidor-http");
        t.setDaemon(true);
        t.start();
        iniciaFtp();
    }

    /** Starts both servers once for this JVM; later calls give the same instance. */
    public static synchronized Servidor inicia() throws IOException {
        if (instancia == null) {
            instancia = new Servidor(Files.createTempDirectory("servidor").toFile());
        }
        return instancia;
    }

    /** Back to the data file's state: no tokens, occurrences, messages nor uploaded files. */
    public synchronized void limpa() throws IOException {
        cidades.clear();
        apelidos.clear();
        logos.clear();
        ruas.clear();
        clientes.clear();
        tokens.clear();
        ocorrencias.clear();
        notificacoes.clear();
        foraDoAr.clear();
        proximoProtocolo = 1001;
        proximoCliente = 1;
        for (String linha : Files.readAllLines(Paths.get(DADOS), StandardCharsets.UTF_8)) {
            if (linha.isEmpty() || linha.startsWith("#")) {
                continue;
            }
            String[] c = linha.split(";", -1);
            switch (c[0]) {
                case "ouvirvoce":
                case "callvox":
                    cidades.put(c[0], new ArrayList<>(Arrays.asList(c).subList(1, c.length)));
                    break;
                case "apelido":
                    apelidos.put(simples(c[1]), c[2]);
                    break;
                case "logo":
                    logos.add(c[1]);
                    break;
                case "rua":
                    ruas.add(new String[]{c[1], c[2], c[3]});
                    break;
                case "cliente":
                    Map<String, String> cliente = new LinkedHashMap<>();
                    cliente.put("codigo", c[1]);
                    cliente.put("nome", c[3]);
                    cliente.put("cidade", c[4]);
                    cliente.put("senha", c[5]);
                    clientes.put(c[2], cliente);
                    proximoCliente = Math.max(proximoCliente, Integer.parseInt(c[1]) + 1);
                    break;
                default:
                    throw new IOException("linha desconhecida: " + linha);
            }
        }
        for (File home : new File[]{new File(ftpFotos, "fotos"), new File(ftpErros, "web/Erros")}) {
            apaga(home);
            home.mkdirs();
        }
    }

    /** What city staff do: sets an occurrence's status ("OS Emitida", "Atendido"...). */
    public synchronized void defineStatus(String protocolo, String status) {
        ocorrencias.get(protocolo).put("status", status);
    }

    private static void apaga(File f) {
        File[] filhos = f.listFiles();
        if (filhos != null) {
            for (File filho : filhos) {
                apaga(filho);
            }
        }
        f.delete();
    }

    /** Lower case, no accents, '+' as space: how the app's names arrive. */
    private static String simples(String s) {
        String n = Normalizer.normalize(s.replace('+', ' ').trim(), Normalizer.Form.NFD);
        return n.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    private void iniciaFtp() throws IOException {
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escuta = new ListenerFactory();
        escuta.setServerAddress("127.0.0.1");
        escuta.setPort(21);
        DataConnectionConfigurationFactory dados = new DataConnectionConfigurationFactory();
        dados.setPassiveAddress("127.0.0.1");
        dados.setPassivePorts("30000-30100");
        escuta.setDataConnectionConfiguration(dados.createDataConnectionConfiguration());
        fabrica.addListener("default", escuta.createListener());
        UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
        String[][] contas = {{"FTP_USER", "FTP_PASSWORD", ftpFotos.getPath()},
                {"FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER", ftpErros.getPath()}};
        try {
            for (String[] conta : contas) {
                BaseUser usuario = new BaseUser();
                usuario.setName(conta[0]);
                usuario.setPassword(conta[1]);
                usuario.setHomeDirectory(conta[2]);
                usuario.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
                usuarios.save(usuario);
            }
            fabrica.setUserManager(usuarios);
            FtpServer ftp = fabrica.createServer();
            ftp.start();
        } catch (org.apache.ftpserver.ftplet.FtpException e) {
            throw new IOException(e);
        }
    }

    private void atende(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String linha = linha(in);
            // The target is everything between the method and the HTTP version: the app sends raw spaces.
            String alvo = linha.substring(linha.indexOf(' ') + 1, linha.lastIndexOf(" HTTP/"));
            String host = "";
            int tamanho = 0;
            for (String h = linha(in); !h.isEmpty(); h = linha(in)) {
                String nome = h.substring(0, h.indexOf(':')).trim().toLowerCase();
                String valor = h.substring(h.indexOf(':') + 1).trim();
                if (nome.equals("host")) {
                    host = valor.replaceAll(":\\d+$", "").toLowerCase();
                } else if (nome.equals("content-length")) {
                    tamanho = Integer.parseInt(valor);
                }
            }
            in.readNBytes(tamanho);
            if (foraDoAr.contains(host)) {
                return;
            }
            int q = alvo.indexOf('?');
            String caminho = q < 0 ? alvo : alvo.substring(0, q);
            Map<String, String> p = parametros(q < 0 ? "" : alvo.substring(q + 1));
            byte[] corpo;
            String tipo = "text/html; charset=UTF-8";
            String estado = "200 OK";
            if (host.equals("www.portal-cidade.example") && caminho.startsWith("/logos/")) {
                String apelido = caminho.substring(7).replace(".png", "");
                if (logos.contains(apelido)) {
                    corpo = Files.readAllBytes(Paths.get(LOGO));
                    tipo = "image/png";
                } else {
                    corpo = "Not Found".getBytes(StandardCharsets.UTF_8);
                    estado = "404 Not Found";
                }
            } else {
                corpo = responde(host, caminho, p).getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + estado + "\r\nContent-Type: " + tipo + "\r\nContent-Length: " + corpo.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(corpo);
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String linha(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            String nome = i < 0 ? par : par.substring(0, i);
            String valor = i < 0 ? "" : par.substring(i + 1);
            try {
                valor = URLDecoder.decode(valor, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                valor = valor.replace('+', ' ');
            }
            p.put(nome, valor);
        }
        return p;
    }

    private synchronized String responde(String host, String caminho, Map<String, String> p) {
        switch (host + caminho) {
            case "servidor-principal.example/AppCode/Cidades.php":
                return String.join("#", cidades.get("ouvirvoce")) + "#";
            case "servidor-secundario.example/AppCode/Cidades.php":
                return String.join("#", cidades.get("callvox")) + "#";
            case "www.portal-cidade.example/AppCode/Apelido.php":
                return apelidos.getOrDefault(simples(p.getOrDefault("cidade", "")), "");
            case "www.servidor-app.example/AppCode/PesquisaCodCliente.php": {
                Map<String, String> c = clientes.get(p.get("cel"));
                return c == null ? "" : c.get("codigo") + "#" + c.get("nome") + "#" + c.get("cidade") + "#" + c.get("senha") + "#";
            }
            case "www.servidor-app.example/AppCode/GCM_Tokens_2.php": {
                Map<String, String> c = clientes.get(p.get("cel"));
                if (c == null) {
                    c = new LinkedHashMap<>();
                    c.put("codigo", String.valueOf(proximoCliente++));
                    c.put("senha", "");
                    clientes.put(p.get("cel"), c);
                }
                for (String campo : new String[]{"token", "nome", "cidade", "bairro", "rua", "numero", "email"}) {
                    c.put(campo, p.getOrDefault(campo, ""));
                }
                return c.get("codigo");
            }
            case "www.servidor.example/AppCode/GCM_Tokens.php":
                tokens.put(p.getOrDefault("token", ""), p.getOrDefault("lojas", ""));
                return "OK";
            case "www.app-server.example/AppCode/GravaForm2.php": {
                String cidade = simples(p.getOrDefault("cidade", ""));
                boolean atende = false;
                for (String nome : cidades.get("callvox")) {
                    atende |= simples(nome).equals(cidade);
                }
                if (!atende) {
                    return "Erro";
                }
                String protocolo = String.valueOf(proximoProtocolo++);
                Map<String, String> o = new LinkedHashMap<>(p);
                o.put("status", "Em andamento");
                ocorrencias.put(protocolo, o);
                return protocolo + "#" + p.getOrDefault("idresposta", "");
            }
            case "www.app-server.example/AppCode/AtualizaPosicao.php": {
                Map<String, String> o = ocorrencias.get(p.get("protocolo"));
                return o == null ? "Erro" : o.get("status") + "#" + p.get("protocolo");
            }
            case "www.app-server.example/AppCode/EditaForm.php": {
                Map<String, String> o = ocorrencias.get(p.get("protocolo"));
                if (o == null) {
                    return "Erro";
                }
                for (String campo : new String[]{"motivo", "bairro", "rua", "referencia", "numero"}) {
                    o.put(campo, p.getOrDefault(campo, ""));
                }
                return "Alterado";
            }
            case "www.app-server.example/AppCode/CancelaProtoc.php": {
                Map<String, String> o = ocorrencias.get(p.get("protocolo"));
                if (o == null) {
                    return "Erro";
                }
                o.put("status", "Cancelado");
                return "Cancelado";
            }
            case "www.app-server.example/AppCode/Notificacao.php":
                notificacoes.add(p.getOrDefault("msg", ""));
                return "OK";
            // Unlike Nominatim, which returns the real address parts of a place, this answer holds
            // only a road element, and every parameter except lat and lon is ignored.
            case "nominatim.openstreetmap.org/reverse":
                return "<reversegeocode><addressparts><road>" + ruaMaisProxima(p) + "</road></addressparts></reversegeocode>";
            default:
                return "Erro";
        }
    }

    /**
     * The nearest road is chosen by the squared difference in degrees, not by distance in metres,
     * and on a tie the first road listed wins. For example, a road at -19.93, -43.94 seen from
     * -19.9321, -43.9379 scores 0.0021² + 0.0021² ≈ 8.8e-6. With no roads listed, the result is
     * "".
     */
    private String ruaMaisProxima(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
        String melhor = "";
        double menor = Double.MAX_VALUE;
        for (String[] r : ruas) {
            double d = Math.pow(Double.parseDouble(r[0]) - lat, 2) + Math.pow(Double.parseDouble(r[1]) - lon, 2);
            if (d < menor) {
                menor = d;
                melhor = r[2];
            }
        }
        return melhor;
    }
}
