// Stand-in for the school's portal server (https://portal.school.example/), which cannot be had
// here. It serves the parts of the portal API that the app calls, over TLS on 127.0.0.1:443, keeps
// its state in memory from a few seeded users and students, and computes every answer from that
// state. Started by stubs/portal.sh with the keystore that holds its certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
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
    static final String SESSION_YEAR = System.getProperty("portal.session", "2026-27");
    static final String[] MONTHS = {"April", "May", "June", "July", "August", "September", "October",
        "November", "December", "January", "February", "March"};
    static final int BUS_FARE = 600;
    static final String[] DUE_NAMES = {"admission", "monthly fee", "bus fee"};

    record User(String password, String role, String name, String student) {}

    static class Student {
        final String id, name, parent;
        String cls;
        int roll;
        final boolean bus;
        final int[] due; // admission, monthly fee, bus fee still to collect at the counter
        final Map<String, Integer> marks = new HashMap<>(), feeReceipts = new HashMap<>(), busReceipts = new HashMap<>();
        final Map<String, String> attendance = new HashMap<>();

        Student(String id, String name, String parent, String cls, int roll, boolean bus, int... due) {
            this.id = id; this.name = name; this.parent = parent; this.cls = cls; this.roll = roll; this.bus = bus; this.due = due;
        }
    }

    static class Failure extends RuntimeException {
        final int status;
        final JSONObject body;

        Failure(int status, String message) {
            this(status, new JSONObject().put("error", new JSONObject().put("message", message)));
        }

        Failure(int status, JSONObject body) {
            super(body.toString()); this.status = status; this.body = body;
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Student> students = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static int nextReceipt = 100;

    static {
        users.put("admin", new User("admin123", "Admin", "Asha Menon", null));
        users.put("clerk", new User("clerk123", "User", "Rahul Verma", null));
        users.put("teacher", new User("teacher123", "Teacher", "Tara Joseph", null));
        users.put("ravi", new User("ravi123", "Student", "Ravi Kumar", "S1"));
        users.put("lakshmi", new User("lakshmi123", "Parent", "Lakshmi Iyer", "S2"));
        users.put("librarian", new User("library123", "Librarian", "Noel Dias", null));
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
        System.out.println("Portal stand-in on https://portal.school.example/ (127.0.0.1:443)");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("/api_login.php")) {
                answer = webLogin(exchange, decodeForm(body));
            } else if (path.equals("/api/v1/auth/login.php")) {
                JSONObject login = new JSONObject(body);
                User user = checkPassword(login.optString("username"), login.optString("password"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, login.optString("username").trim());
                answer = data(new JSONObject().put("access_token", token).put("role", user.role));
            } else if (path.equals("/api/v1/auth/logout.php")) {
                apiUser(exchange);
                tokens.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
                answer = data(new JSONObject().put("revoked", true));
            } else if (path.startsWith("/api/v1/finance/") || path.startsWith("/api/v1/school/")) {
                JSONObject request = post && !body.isBlank() ? new JSONObject(body) : new JSONObject();
                Map<String, String> filters = decodeForm(exchange.getRequestURI().getRawQuery());
                JSONObject given = request.optJSONObject("filters", new JSONObject());
                given.keySet().forEach(name -> filters.put(name, given.optString(name)));
                JSONObject values = post ? request.optJSONObject("values", new JSONObject()) : null;
                answer = data(sheet(path.substring(8), apiUser(exchange), filters, values));
            } else {
                throw new Failure(404, "No such API endpoint: " + path);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (RuntimeException error) {
            status = 400;
            answer = new Failure(400, "Bad request: " + error.getMessage()).body;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Map<String, String> decodeForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static JSONObject data(JSONObject data) {
        return new JSONObject().put("data", data);
    }

    static User checkPassword(String name, String password) {
        User user = users.get(name.trim());
        if (user == null || !user.password.equals(password)) {
            throw new Failure(401, "Invalid username or password.");
        }
        return user;
    }

    static JSONObject webLogin(HttpExchange exchange, Map<String, String> form) {
        User user;
        try {
            user = checkPassword(form.getOrDefault("name", ""), form.getOrDefault("password", ""));
        } catch (Failure failure) {
            throw new Failure(401, new JSONObject().put("success", false).put("message", "Invalid username or password."));
        }
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
        return new JSONObject().put("success", true).put("message", "Login successful.")
            .put("user_role", user.role).put("user_name", user.name);
    }

    static User apiUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String name = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (name == null) {
            throw new Failure(401, "The API token is missing, expired or revoked. Sign in again.");
        }
        return users.get(name);
    }

    static void allow(User user, String... roles) {
        if (!List.of(roles).contains(user.role.toLowerCase())) {
            throw new Failure(403, "This page is not available for the " + user.role + " role.");
        }
    }

    static JSONObject row(String id, String label, String detail, Object value) {
        return new JSONObject().put("id", id).put("label", label).put("detail", detail).put("value", String.valueOf(value));
    }

    static List<Student> inClass(String cls) {
        List<Student> found = new ArrayList<>();
        students.values().stream().filter(s -> s.cls.equals(cls))
            .sorted((a, b) -> Integer.compare(a.roll, b.roll)).forEach(found::add);
        return found;
    }

    static int wholeNumber(String text) {
        return text.trim().matches("\\d{1,9}") ? Integer.parseInt(text.trim()) : -1;
    }

    static int tuition(String cls) {
        return 800 + 100 * Math.max(0, wholeNumber(cls));
    }

    /**
     * Checks every entered value first (check answers an error text or null), so that one bad value
     * applies nothing, then applies them all.
     */
    static int apply(JSONObject values, List<Student> allowed, BiFunction<Student, String, String> check,
                     BiConsumer<Student, String> change) {
        Map<Student, String> accepted = new LinkedHashMap<>();
        for (String id : values.keySet()) {
            Student student = students.get(id);
            if (student == null || !allowed.contains(student)) {
                throw new Failure(422, "No student " + id + " on this sheet.");
            }
            String problem = check.apply(student, values.getString(id).trim());
            if (problem != null) {
                throw new Failure(422, problem);
            }
            accepted.put(student, values.getString(id).trim());
        }
        accepted.forEach(change);
        return accepted.size();
    }

    static JSONObject sheet(String endpoint, User user, Map<String, String> filters, JSONObject values) {
        String file = endpoint.substring(endpoint.indexOf('/') + 1);
        String cls = filters.getOrDefault("class", "5");
        JSONObject sheet = new JSONObject().put("period", SESSION_YEAR);
        JSONArray rows = new JSONArray();
        String saved = "";
        switch (endpoint) {
            case "finance/fee_duess.php" -> {
                allow(user, "admin");
                sheet.put("title", "Manage Fee Dues");
                for (Student s : students.values()) {
                    int total = s.due[0] + s.due[1] + s.due[2];
                    if (total > 0) {
                        rows.put(row(s.id, s.name, "Class " + s.cls + ", admission " + s.due[0] + ", monthly "
                            + s.due[1] + ", bus " + s.due[2], total));
                    }
                }
            }
            case "finance/fee1.php", "finance/fee.php", "finance/bus_fee.php" -> {
                allow(user, "admin", "user");
                int kind = file.equals("fee1.php") ? 0 : file.equals("fee.php") ? 1 : 2;
                sheet.put("title", new String[] {"Admission Fee", "Fee Collection", "Bus Fee"}[kind]).put("column", "Amount");
                Map<Student, Integer> receipts = new HashMap<>();
                if (values != null) {
                    int count = apply(values, new ArrayList<>(students.values()), (s, v) -> {
                        int amount = wholeNumber(v);
                        return amount >= 1 && amount <= s.due[kind] ? null : "The amount for " + s.name
                            + " must be a whole number from 1 to " + s.due[kind] + ".";
                    }, (s, v) -> {
                        s.due[kind] -= wholeNumber(v);
                        receipts.put(s, nextReceipt++);
                    });
                    saved = "Collected " + count + " payment(s).";
                }
                for (Student s : students.values()) {
                    if (s.due[kind] > 0 || receipts.containsKey(s)) {
                        JSONObject line = row(s.id, s.name, "Class " + s.cls + ", " + DUE_NAMES[kind] + " due", s.due[kind]);
                        rows.put(receipts.containsKey(s) ? line.put("receipt", String.valueOf(receipts.get(s))) : line);
                    }
                }
            }
            case "school/class_wise_data.php" -> {
                allow(user, "admin", "user");
                sheet.put("title", "Class-wise Data").put("filters", new JSONObject().put("class", cls));
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.roll + ". " + s.name, "Parent: " + s.parent + (s.bus ? ", bus user" : ""), ""));
                }
            }
            case "school/fee_structure_display.php" -> {
                allow(user, "admin", "user");
                sheet.put("title", "Fee Structure").put("filters", new JSONObject().put("class", cls));
                rows.put(row("admission", "Admission (once)", "", 5000));
                rows.put(row("tuition", "Tuition (monthly)", "", tuition(cls)));
                rows.put(row("bus", "Bus (monthly)", "", BUS_FARE));
            }
            case "school/marks_entry.php" -> {
                allow(user, "admin", "user");
                String subject = filters.getOrDefault("subject", "Maths");
                sheet.put("title", "Marks Entry").put("column", "Marks")
                    .put("filters", new JSONObject().put("class", cls).put("subject", subject));
                if (values != null) {
                    int count = apply(values, inClass(cls), (s, v) -> wholeNumber(v) >= 0 && wholeNumber(v) <= 100 ? null
                        : "Marks for " + s.name + " must be a whole number from 0 to 100.",
                        (s, v) -> s.marks.put(subject, wholeNumber(v)));
                    saved = "Saved marks for " + count + " student(s).";
                }
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.roll + ". " + s.name, subject, s.marks.containsKey(subject) ? s.marks.get(subject) : ""));
                }
            }
            case "school/attendence_entry.php" -> {
                allow(user, "admin", "user");
                String date = filters.getOrDefault("date", LocalDate.now().toString());
                sheet.put("title", "Attendance Entry").put("column", "Present")
                    .put("filters", new JSONObject().put("class", cls).put("date", date));
                if (values != null) {
                    int count = apply(values, inClass(cls), (s, v) -> v.equals("P") || v.equals("A") ? null
                        : "Attendance for " + s.name + " must be P or A.", (s, v) -> s.attendance.put(date, v));
                    saved = "Saved attendance for " + count + " student(s).";
                }
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.roll + ". " + s.name, date, s.attendance.getOrDefault(date, "")));
                }
            }
            case "school/bus_dues_monthly.php" -> {
                allow(user, "admin", "user");
                String month = filters.getOrDefault("month", MONTHS[0]);
                sheet.put("title", "Monthly Bus Dues").put("filters", new JSONObject().put("month", month));
                for (Student s : students.values()) {
                    if (s.bus) {
                        rows.put(row(s.id, s.name, "Class " + s.cls + ", " + month, s.busReceipts.containsKey(month) ? 0 : BUS_FARE));
                    }
                }
            }
            case "school/roll_number_edit.php" -> {
                allow(user, "admin", "user");
                sheet.put("title", "Roll Number Edit").put("column", "Roll No").put("filters", new JSONObject().put("class", cls));
                if (values != null) {
                    // Uniqueness is checked against the class as it will be once every entry applies.
                    Map<Student, Integer> rolls = new HashMap<>();
                    inClass(cls).forEach(s -> rolls.put(s, values.has(s.id) ? wholeNumber(values.getString(s.id)) : s.roll));
                    int count = apply(values, inClass(cls), (s, v) -> {
                        return wholeNumber(v) < 1 ? "The roll number of " + s.name + " must be a positive whole number."
                            : rolls.entrySet().stream().anyMatch(e -> e.getKey() != s && e.getValue() == wholeNumber(v))
                                ? "Roll number " + v + " of " + s.name + " is already taken in class " + cls + "." : null;
                    }, (s, v) -> s.roll = wholeNumber(v));
                    saved = "Saved " + count + " roll number(s).";
                }
                for (Student s : inClass(cls)) {
                    rows.put(row(s.id, s.name, "Class " + s.cls, s.roll));
                }
            }
            case "school/student_fee_portal.php", "school/student_bus_fee_portal.php" -> {
                allow(user, "student", "parent");
                boolean bus = file.equals("student_bus_fee_portal.php");
                Student s = students.get(user.student);
                Map<String, Integer> receipts = bus ? s.busReceipts : s.feeReceipts;
                int amount = bus ? BUS_FARE : tuition(s.cls);
                sheet.put("title", bus ? "Bus Fee Portal" : "Fee Portal");
                if (bus && !s.bus) {
                    saved = s.name + " does not use the school bus.";
                }
                for (String month : bus && !s.bus ? new String[0] : MONTHS) {
                    JSONObject line = row(month, month, receipts.containsKey(month) ? "Paid" : "Due", amount);
                    rows.put(receipts.containsKey(month)
                        ? line.put("url", (bus ? "print_bus_fee_receipt_online.php?id=" : "print_fee_receipt_online.php?id=")
                            + receipts.get(month))
                        : line.put("pay", new JSONObject().put("url", bus ? "pay_bus_fee_online.php" : "pay_fee_online.php")
                            .put("amount", String.valueOf(amount))
                            .put("fields", new JSONObject().put("student_id", s.id).put("month", month)
                                .put("amount", String.valueOf(amount)))));
                }
            }
            default -> throw new Failure(404, "No such API endpoint: " + endpoint);
        }
        return sheet.put("message", saved).put("rows", rows);
    }
}
