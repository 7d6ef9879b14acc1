// Stand-in for the school's portal server (https://portal.school.example/), which cannot be had
// here. It serves the parts of the portal API that the app calls, over TLS on 127.0.0.1:443, keeps
// its state in memory from a few seeded users and students, and computes every answer from that
// state. stubs/portal.sh starts it with the keystore that holds its certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class PortalServer {
    static final String SESSION_YEAR = "2026-27";
    static final String[] MONTHS = {"April", "May", "June", "July", "August", "September", "October",
        "November", "December", "January", "February", "March"};
    static final int BUS_FARE = 600;

    /** apiAccess false: the portal login works, the API login is refused. */
    record User(String password, String role, String name, String student, boolean apiAccess) {}

    static class Student {
        final String id, name, parent, cls;
        int roll;
        final boolean bus;
        final int[] due; // admission, monthly fee, bus fee still to collect at the counter
        final Map<String, Integer> feeReceipts = new HashMap<>(), busReceipts = new HashMap<>();
        final Map<String, String> entries = new HashMap<>(); // marks by "subject<name>", attendance by "date<day>"

        Student(String id, String name, String parent, String cls, int roll, boolean bus, int... due) {
            this.id = id; this.name = name; this.parent = parent; this.cls = cls; this.roll = roll; this.bus = bus; this.due = due;
        }
    }

    /** Ends a request with a status other than 200 and the given body, or an error message. */
    static class Failure extends RuntimeException {
        final int status;
        final JSONObject body;

        Failure(int status, Object answer) {
            this.status = status;
            body = answer instanceof JSONObject json ? json
                : new JSONObject().put("error", new JSONObject().put("message", answer));
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Student> students = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static int nextReceipt = 100;

    static {
        users.put("admin", new User("admin123", "Admin", "Asha Menon", null, true));
        users.put("clerk", new User("clerk123", "User", "Rahul Verma", null, true));
        users.put("office", new User("office123", "User", "Nisha Paul", null, false));
        users.put("teacher", new User("teacher123", "Teacher", "Tara Joseph", null, true));
        users.put("ravi", new User("ravi123", "Student", "Ravi Kumar", "S1", true));
        users.put("lakshmi", new User("lakshmi123", "Parent", "Lakshmi Iyer", "S2", true));
        users.put("librarian", new User("librarian123", "Librarian", "Noel Dias", null, true));
        for (Student s : new Student[] {
            new Student("S1", "Ravi Kumar", "Suresh Kumar", "5", 1, true, 5000, 1300, 600),
            new Student("S2", "Meena Iyer", "Lakshmi Iyer", "5", 2, false, 0, 1300, 0),
            new Student("S3", "Arjun Singh", "Harpreet Singh", "5", 3, true, 2500, 0, 600),
            new Student("S4", "Divya Rao", "Kiran Rao", "6", 1, false, 0, 1400, 0)}) {
            students.put(s.id, s);
        }
        students.get("S1").feeReceipts.putAll(Map.of("April", 1, "May", 2));
        students.get("S1").busReceipts.put("April", 3);
        students.get("S2").feeReceipts.put("April", 4);
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PortalServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            token = token != null && token.startsWith("Bearer ") ? token.substring(7) : "";
            if (path.equals("/api_login.php")) {
                Map<String, String> form = form(body);
                User user = users.get(form.getOrDefault("name", ""));
                if (user == null || !user.password.equals(form.get("password"))) {
                    throw new Failure(401, new JSONObject().put("success", false).put("message", "Invalid username or password."));
                }
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
                answer = new JSONObject().put("success", true).put("message", "Login successful.")
                    .put("user_role", user.role).put("user_name", user.name);
            } else if (path.equals("/api/v1/auth/login.php")) {
                JSONObject login = new JSONObject(body);
                User user = users.get(login.optString("username"));
                if (user == null || !user.password.equals(login.optString("password"))) {
                    throw new Failure(401, "Invalid username or password.");
                } else if (!user.apiAccess) {
                    throw new Failure(403, "API access is not enabled for this account.");
                }
                token = UUID.randomUUID().toString();
                tokens.put(token, login.optString("username"));
                answer = new JSONObject().put("data", new JSONObject().put("access_token", token));
            } else if (path.equals("/api/v1/auth/logout.php")) {
                apiUser(token);
                tokens.remove(token);
                answer = new JSONObject().put("data", new JSONObject().put("revoked", true));
            } else {
                boolean post = exchange.getRequestMethod().equals("POST");
                JSONObject request = new JSONObject(body.isBlank() ? "{}" : body);
                Map<String, String> filters = form(exchange.getRequestURI().getRawQuery());
                JSONObject given = request.optJSONObject("filters", new JSONObject());
                given.keySet().forEach(name -> filters.put(name, given.optString(name)));
                JSONObject values = post ? request.optJSONObject("values", new JSONObject()) : null;
                answer = new JSONObject().put("data", sheet(path, apiUser(token), filters, values));
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (RuntimeException error) {
            status = 400;
            answer = new Failure(400, String.valueOf(error.getMessage())).body;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static User apiUser(String token) {
        if (!tokens.containsKey(token)) {
            throw new Failure(401, "The API token is missing, expired or revoked. Sign in again.");
        }
        return users.get(tokens.get(token));
    }

    static JSONObject row(String id, String label, String detail, Object value) {
        return new JSONObject().put("id", id).put("label", label).put("detail", detail).put("value", String.valueOf(value));
    }

    static List<Student> inClass(String cls) {
        return students.values().stream().filter(s -> s.cls.equals(cls)).sorted(Comparator.comparingInt(s -> s.roll)).toList();
    }

    static int wholeNumber(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }

    /** Checks every entered value (check answers an error or null) before any applies, then applies them all. */
    static int apply(JSONObject values, List<Student> sheetStudents, BiFunction<Student, String, String> check,
                     BiConsumer<Student, String> change) {
        Map<Student, String> accepted = new LinkedHashMap<>();
        for (String id : values.keySet()) {
            Student student = students.get(id);
            String value = values.getString(id).trim();
            String problem = sheetStudents.contains(student) ? check.apply(student, value) : "No student " + id + " on this sheet.";
            if (problem != null) {
                throw new Failure(422, problem);
            }
            accepted.put(student, value);
        }
        accepted.forEach(change);
        return accepted.size();
    }

    static JSONObject sheet(String path, User user, Map<String, String> filters, JSONObject values) {
        String endpoint = path.replaceFirst("^/api/v1/", "");
        String role = user.role.toLowerCase();
        boolean studentPortal = endpoint.startsWith("school/student_");
        if (!(studentPortal ? List.of("student", "parent") : List.of("admin", "user")).contains(role)
            || endpoint.equals("finance/fee_duess.php") && !role.equals("admin")) {
            throw new Failure(403, "This page is not available for the " + user.role + " role.");
        }
        String cls = filters.getOrDefault("class", "5");
        JSONObject sheet = new JSONObject().put("period", SESSION_YEAR).put("message", "");
        JSONArray rows = new JSONArray();
        switch (endpoint) {
            case "finance/fee_duess.php" -> {
                sheet.put("title", "Manage Fee Dues");
                for (Student s : students.values()) {
                    int total = s.due[0] + s.due[1] + s.due[2];
                    if (total > 0) {
                        rows.put(row(s.id, s.name, "Class " + s.cls + ": " + s.due[0] + " + " + s.due[1] + " + " + s.due[2], total));
                    }
                }
            }
            case "finance/fee1.php", "finance/fee.php", "finance/bus_fee.php" -> {
                int kind = List.of("finance/fee1.php", "finance/fee.php", "finance/bus_fee.php").indexOf(endpoint);
                sheet.put("title", new String[] {"Admission Fee", "Fee Collection", "Bus Fee"}[kind]).put("column", "Amount");
                Map<Student, Integer> receipts = new HashMap<>();
                if (values != null) {
                    int count = apply(values, List.copyOf(students.values()), (s, v) ->
                        wholeNumber(v) >= 1 && wholeNumber(v) <= s.due[kind] ? null
                            : "The amount for " + s.name + " must be a whole number from 1 to " + s.due[kind] + ".",
                        (s, v) -> {
                            s.due[kind] -= wholeNumber(v);
                            receipts.put(s, nextReceipt++);
                        });
                    sheet.put("message", "Collected " + count + " payment(s).");
                }
                for (Student s : students.values()) {
                    if (s.due[kind] > 0 || receipts.containsKey(s)) {
                        rows.put(row(s.id, s.name, "Class " + s.cls + ", due", s.due[kind]).putOpt("receipt", receipts.get(s)));
                    }
                }
            }
            case "school/class_wise_data.php" -> {
                sheet.put("title", "Class-wise Data").put("filters", new JSONObject().put("class", cls));
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.roll + ". " + s.name, "Parent: " + s.parent, s.bus ? "Bus" : ""));
                }
            }
            case "school/fee_structure_display.php" -> {
                sheet.put("title", "Fee Structure").put("filters", new JSONObject().put("class", cls));
                rows.put(row("admission", "Admission (once)", "", 5000));
                rows.put(row("tuition", "Tuition (monthly)", "", tuition(cls)));
                rows.put(row("bus", "Bus (monthly)", "", BUS_FARE));
            }
            case "school/marks_entry.php", "school/attendence_entry.php" -> {
                boolean marks = endpoint.contains("marks");
                String what = marks ? "subject" : "date";
                String key = filters.getOrDefault(what, marks ? "Maths" : LocalDate.now().toString());
                sheet.put("title", marks ? "Marks Entry" : "Attendance Entry").put("column", marks ? "Marks" : "Present")
                    .put("filters", new JSONObject().put("class", cls).put(what, key));
                if (values != null) {
                    int count = apply(values, inClass(cls), (s, v) -> marks
                        ? wholeNumber(v) >= 0 && wholeNumber(v) <= 100 ? null : "Marks for " + s.name + " must be a whole number from 0 to 100."
                        : v.equals("P") || v.equals("A") ? null : "Attendance for " + s.name + " must be P or A.",
                        (s, v) -> s.entries.put(what + key, marks ? String.valueOf(wholeNumber(v)) : v));
                    sheet.put("message", "Saved " + count + " value(s).");
                }
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.roll + ". " + s.name, key, s.entries.getOrDefault(what + key, "")));
                }
            }
            case "school/bus_dues_monthly.php" -> {
                String month = filters.getOrDefault("month", MONTHS[0]);
                sheet.put("title", "Monthly Bus Dues").put("filters", new JSONObject().put("month", month));
                for (Student s : students.values()) {
                    if (s.bus) {
                        rows.put(row(s.id, s.name, "Class " + s.cls + ", " + month, s.busReceipts.containsKey(month) ? 0 : BUS_FARE));
                    }
                }
            }
            case "school/roll_number_edit.php" -> {
                sheet.put("title", "Roll Number Edit").put("column", "Roll No").put("filters", new JSONObject().put("class", cls));
                if (values != null) {
                    // Roll numbers must be unique in the class as it will be once every entry applies.
                    Map<Student, Integer> rolls = new HashMap<>();
                    inClass(cls).forEach(s -> rolls.put(s, values.has(s.id) ? wholeNumber(values.getString(s.id).trim()) : s.roll));
                    int count = apply(values, inClass(cls), (s, v) -> wholeNumber(v) < 1
                        ? "The roll number of " + s.name + " must be a positive whole number."
                        : rolls.entrySet().stream().anyMatch(e -> e.getKey() != s && e.getValue() == wholeNumber(v))
                            ? "Roll number " + v + " of " + s.name + " is already taken in class " + cls + "." : null,
                        (s, v) -> s.roll = wholeNumber(v));
                    sheet.put("message", "Saved " + count + " roll number(s).");
                }
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.name, "Class " + s.cls, s.roll));
                }
            }
            case "school/student_fee_portal.php", "school/student_bus_fee_portal.php" -> {
                boolean bus = endpoint.contains("_bus_");
                Student s = students.get(user.student);
                Map<String, Integer> receipts = bus ? s.busReceipts : s.feeReceipts;
                String amount = String.valueOf(bus ? BUS_FARE : tuition(s.cls));
                String kind = bus ? "bus_fee" : "fee";
                sheet.put("title", bus ? "Bus Fee Portal" : "Fee Portal");
                if (bus && !s.bus) {
                    sheet.put("message", s.name + " does not use the school bus.");
                }
                for (String month : bus && !s.bus ? new String[0] : MONTHS) {
                    Integer receipt = receipts.get(month);
                    rows.put(receipt != null
                        ? row(month, month, "Paid", amount).put("url", "print_" + kind + "_receipt_online.php?id=" + receipt)
                        : row(month, month, "Due", amount).put("pay", new JSONObject().put("url", "pay_" + kind + "_online.php")
                            .put("amount", amount).put("fields", new JSONObject().put("student_id", s.id)
                                .put("month", month).put("amount", amount))));
                }
            }
            default -> throw new Failure(404, "No such API endpoint: " + endpoint);
        }
        return sheet.put("rows", rows);
    }

    static int tuition(String cls) {
        return 800 + 100 * Math.max(0, wholeNumber(cls));
    }
}
