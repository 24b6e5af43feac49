// Stand-in for the game's JCI server, written for this project from the client's code; it logs users in by a form, runs a lobby and Hold'em tables with computer seats, chat, buddies, invitations, stats and avatars, all in memory.
// Run: java stubs/JciServer.java [port] (default 7001, on 127.0.0.1 only; -Dseed=N fixes the shuffles). Layouts are the ones app/menu/GameProtocol reads.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.IntStream;

public class JciServer
{
    // the login form comes back as stream FORM_FOR, opcode FORM_TYPE; the lobby's room node has the id ROOM
    static final int FORM_FOR = 2, FORM_TYPE = 1031, ROOM = 1;
    static final String[] HANDS = {"High Card", "Pair", "Two Pair", "Three of a Kind", "Straight", "Flush",
                                   "Full House", "Four of a Kind", "Straight Flush"};
    static final String[] BOTS = {"Ada", "Boris", "Carmen", "Dmitri", "Edith", "Farouk"};
    static final byte[] END = new byte[0];
    static final Object LOCK = new Object(); // every handler and the table timer run under it
    static final Random random = new Random(Long.getLong("seed", System.nanoTime()));
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Session> online = new LinkedHashMap<>();
    static final Map<Integer, String> invites = new HashMap<>(); // invitation id -> inviter
    static final List<Table> tables = new ArrayList<>(List.of(new Table(2, "Table One", 5, 2), new Table(3, "Table Two", 25, 3)));
    static final String[] LIMITS = {"No limit", "Pot limit", "Fixed limit"}; // named only: every table plays no limit
    static int nextId = 0x1200, notices;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("JCI stand-in listening on 127.0.0.1:" + port);
        new Thread(JciServer::tickTables).start();
        while (true)
        {
            Socket socket = server.accept();
            synchronized (LOCK)
            {
                new Thread(new Session(socket, nextId++)).start();
            }
        }
    }

    static void tickTables()
    {
        while (true)
        {
            try
            {
                Thread.sleep(100);
                synchronized (LOCK)
                {
                    tables.forEach(table -> table.tick(System.currentTimeMillis()));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // the key a name is known by: the client upper-cases names and swaps ' ' and '_' (GameProtocol.formatKey)
    static String key(String name)
    {
        return name.trim().toUpperCase().replace('_', ' ');
    }

    static List<User> ranking()
    {
        List<User> list = new ArrayList<>(users.values());
        list.sort((a, b) -> Long.compare(b.balance, a.balance));
        return list;
    }

    // scores the best five of seven cards; out gets those five, then the two left out
    static int score(byte[] cards, byte[] out)
    {
        int top = -1;
        for (int pair = 0; pair < 49; pair++)
        {
            int a = pair / 7, b = pair % 7;
            Out five = new Out();
            IntStream.range(0, 7).filter(i -> i != a && i != b).forEach(i -> five.b(cards[i]));
            int value = a < b ? score5(five.toByteArray()) : -1;
            if (value > top)
            {
                top = value;
                ByteBuffer.wrap(out).put(five.b(cards[a]).b(cards[b]).toByteArray());
            }
        }
        return top;
    }

    // category (0 high card .. 8 straight flush) << 20 | the ranks that break ties, 4 bits each (ace 14)
    static int score5(byte[] five)
    {
        int[] count = new int[15];
        for (byte card : five)
        {
            count[(card & 15) == 1 ? 14 : card & 15]++;
        }
        int mask = IntStream.range(2, 15).filter(r -> count[r] > 0).map(r -> 1 << r).sum();
        boolean flush = IntStream.range(0, 5).allMatch(i -> five[i] >> 4 == five[0] >> 4);
        int straight = mask == (1 << 14 | 0x3C) ? 5 : IntStream.iterate(14, h -> h - 1).limit(9)
                       .filter(h -> (mask >> h - 4 & 31) == 31).findFirst().orElse(0); // 5 high: the wheel
        // the ranks by how often they come, then by rank
        int ranks = IntStream.range(2, 15).boxed().sorted((x, y) -> count[y] != count[x] ? count[y] - count[x] : y - x)
                    .flatMap(r -> Collections.nCopies(count[r], r).stream()).reduce(0, (all, r) -> all << 4 | r);
        int most = Arrays.stream(count).max().getAsInt();
        int pairs = (int) Arrays.stream(count).filter(c -> c == 2).count();
        int category = most == 4 ? 7 : most == 3 ? (pairs > 0 ? 6 : 3) : pairs;
        category = straight > 0 ? (flush ? 8 : 4) : flush ? 5 : category;
        return category << 20 | (straight > 0 ? straight : ranks);
    }

    static String handName(int score)
    {
        return score == (8 << 20 | 14) ? "Royal Flush" : HANDS[score >> 20];
    }

    // a payload in DataOutputStream's encoding (big-endian, UTF = u16 length + modified UTF-8)
    static final class Out extends ByteArrayOutputStream
    {
        Out b(int v)
        {
            write(v);
            return this;
        }

        Out s(int v)
        {
            return b(v >> 8).b(v);
        }

        Out i(int v)
        {
            return s(v >> 16).s(v);
        }

        Out l(long v)
        {
            return i((int) (v >> 32)).i((int) v);
        }

        Out u(String v)
        {
            try
            {
                new DataOutputStream(this).writeUTF(v);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out add(byte[] bytes)
        {
            writeBytes(bytes);
            return this;
        }

        // skins: i8 n, n x (i8 slot, i16 value)
        Out skins(int[] values)
        {
            int n = values == null ? 0 : values.length;
            b(n);
            IntStream.range(0, n).forEach(k -> b(k).s(values[k]));
            return this;
        }
    }

    static final class User
    {
        final String name;
        final Map<String, String> buddies = new LinkedHashMap<>(); // key -> name
        int[] avatar;
        long played, won, balance = 10000;

        User(String name)
        {
            this.name = name;
        }
    }

    // one connection: this reader thread handles the frames, a writer thread sends the queued ones
    static final class Session implements Runnable
    {
        final Socket socket;
        final int id;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        User user;
        Table table;
        int seat = -1;
        boolean ready;

        Session(Socket socket, int id)
        {
            this.socket = socket;
            this.id = id;
        }

        public String toString()
        {
            return "#" + id + (user == null ? "" : " " + user.name);
        }

        public void run()
        {
            new Thread(this::writeLoop).start();
            try
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (int stream = in.read(); stream >= 0; stream = in.read())
                {
                    byte[] payload = new byte[in.readInt()];
                    int op = in.readUnsignedShort();
                    in.readFully(payload);
                    System.out.println(this + " <- " + op + " (" + payload.length + " bytes)");
                    synchronized (LOCK)
                    {
                        handle(op, new DataInputStream(new ByteArrayInputStream(payload)));
                    }
                }
            }
            catch (IOException e)
            {
                System.out.println(this + " " + e);
            }
            synchronized (LOCK)
            {
                leave();
                if (user != null && online.remove(key(user.name), this))
                {
                    announce();
                }
                queue.add(END);
            }
        }

        void writeLoop()
        {
            try (OutputStream out = socket.getOutputStream())
            {
                for (byte[] frame = queue.take(); frame != END; frame = queue.take())
                {
                    out.write(frame);
                }
            }
            catch (Exception e)
            {
                System.out.println(this + " writer: " + e);
            }
        }

        // queues a frame: u8 stream | u32 payload length | u16 opcode | payload
        void send(int op, Out payload)
        {
            byte[] data = payload == null ? END : payload.toByteArray();
            queue.add(ByteBuffer.allocate(7 + data.length).put((byte) 0).putInt(data.length).putShort((short) op)
                                .put(data).array());
            System.out.println(this + " -> " + op + " (" + data.length + " bytes)");
        }

        void leave()
        {
            if (table != null)
            {
                table.leave(this);
            }
        }

        void handle(int op, DataInputStream in)
        {
            try
            {
                if (user == null && op > 1030 && op != 1049 && op != FORM_TYPE)
                {
                    System.out.println(this + " not logged in yet: " + op + " ignored");
                    return;
                }
                switch (op)
                {
                    case 2 ->
                    {
                        send(2, null);
                        queue.add(END);
                        socket.shutdownInput();
                    }
                    case 3 -> send(3, null);
                    case 1024 -> send(1280, new Out().u("CID-" + id));
                    case 1025 -> send(1282, new Out().i(id));
                    case 1029 -> send(user == null ? 8196 : 1284, user == null ? form() : new Out().u(user.name));
                    case FORM_TYPE -> login(in);
                    case 1034, 1539 -> send(op == 1034 ? 1794 : 1793, new Out().b(0).i((int) user.played)
                                                                       .i((int) user.won).l(user.balance));
                    case 2049 ->
                    {
                        in.readByte();
                        request(in.readUnsignedShort(), in);
                    }
                    case 2067 -> request(in.readUnsignedShort(), in);
                    case 2053 -> raw(in.readUTF().trim());
                    case 2054 -> chat(in.readByte(), in.readUTF());
                    case 2052 ->
                    {
                        // the client drops the first node list after its 2052
                        send(2312, nodes(false));
                        send(2312, nodes(false));
                    }
                    case 2057 -> send(2312, nodes(false));
                    case 2055 ->
                    {
                        leave();
                        send(2312, nodes(false));
                    }
                    case 2056 ->
                    {
                        // choice 2 (GameProtocol.selectLeaf) on another's table asks for a new table: 2324 lists it,
                        // and the client's 0x1001 sets it up; choice 2 on the player's own table joins it
                        int node = in.readUnsignedByte(), choice = in.readUnsignedByte();
                        Table chosen = tables.stream().filter(t -> t.id == node).findFirst().orElse(null);
                        if (chosen != null && choice == 2 && chosen.owner != this)
                        {
                            Table made = new Table(tables.size() + 2, user.name + "'s table", 5, 1);
                            made.owner = this;
                            tables.add(made);
                            send(2324, node(new Out(), made));
                        }
                        else if (chosen != null)
                        {
                            chosen.join(this);
                        }
                        if (node == ROOM)
                        {
                            send(2312, nodes(true));
                        }
                    }
                    case 1038 ->
                    {
                        String buddy = key(in.readUTF());
                        user.buddies.put(buddy, users.containsKey(buddy) ? users.get(buddy).name : buddy);
                        send(1295, status(new Out().b(0), user.buddies.get(buddy)));
                    }
                    case 1039, 1040 ->
                    {
                        user.buddies.remove(op == 1039 ? key(in.readUTF()) : "");
                        Out roster = new Out().b(0).b(user.buddies.size());
                        user.buddies.values().forEach(name -> status(roster, name));
                        send(1289, roster);
                    }
                    case 2060 -> send(1295, status(new Out().b(0), in.readUTF()));
                    case 2073 ->
                    {
                        int wanted = in.readInt();
                        online.values().stream().filter(s -> s.id == wanted)
                              .forEach(s -> send(1295, status(new Out().b(0), s.user.name)));
                    }
                    case 1047 -> invite(in.readUTF(), in.readUTF());
                    case 2061 -> answer(in.readInt(), in.readUnsignedByte() == 1);
                    case 1541, 1542, 1543 -> players(op, in);
                    default -> System.out.println(this + " nothing to answer to " + op);
                }
            }
            catch (IOException e)
            {
                System.out.println(this + " " + op + ": " + e);
            }
        }

        // 8196: title, header, footer, u8 n, n x (u8 key, u8 type, u8 size, label, default), u8 form_for,
        // i16 data length, i16 form_type, data (here the session id)
        Out form()
        {
            return new Out().u("Login").u("Choose a name to play under").u("Up to 20 letters").b(1)
                            .b(1).b(0).b(20).u("Name").u("").b(FORM_FOR).s(4).s(FORM_TYPE).i(id);
        }

        // the form's answer: the form data, u8 n, n x (u8 key, UTF value); key 1 is the name
        void login(DataInputStream in) throws IOException
        {
            in.readInt();
            String name = "";
            for (int n = in.readUnsignedByte(); n > 0; n--)
            {
                int field = in.readUnsignedByte();
                String value = in.readUTF().trim();
                name = field == 1 ? value : name;
            }
            if (user == null && (name.isEmpty() || name.length() > 20 || online.containsKey(key(name))))
            {
                send(8198, new Out().b(1).u(name.isEmpty() ? "Please enter a name" : name + " is taken"));
                send(8196, form());
                return;
            }
            if (user == null)
            {
                users.putIfAbsent(key(name), new User(name));
                user = users.get(key(name));
                online.put(key(name), this);
                announce();
            }
            send(1284, new Out().u(user.name));
        }

        // tells everyone who lists this user as a buddy whether the user is online now
        void announce()
        {
            online.values().stream().filter(s -> s != this && s.user.buddies.containsKey(key(user.name)))
                  .forEach(s -> s.send(1295, status(new Out().b(0), user.name)));
        }

        // a buddy entry: UTF name, u8 online, [i32 session id when online]
        Out status(Out out, String name)
        {
            Session other = online.get(key(name));
            return other == null ? out.u(name).b(0) : out.u(name).b(1).i(other.id);
        }

        // the stats service (stream 1): 1541 (u8, u16 n) -> 1795 the top n: u8, i16 n, n x (UTF name, i64 balance);
        // 1542 (u8, u16 above, u16 below, u8) and 1543 (u8, u16 n, n x UTF, u8) -> 1797: u8, i16 n,
        // n x (i32 rank, UTF name, i8 0, i8 online, i64 balance, i16 0)
        void players(int op, DataInputStream in) throws IOException
        {
            in.readByte();
            List<User> all = ranking(), list = new ArrayList<>();
            int n = in.readUnsignedShort(), me = all.indexOf(user);
            if (op == 1541)
            {
                list = all.subList(0, Math.min(n, all.size()));
            }
            else if (op == 1542)
            {
                list = all.subList(Math.max(0, me - n), Math.min(all.size(), me + in.readUnsignedShort() + 1));
            }
            for (int k = 0; op == 1543 && k < n; k++)
            {
                list.add(users.get(key(in.readUTF())));
            }
            list.removeIf(Objects::isNull);
            Out out = new Out().b(0).s(list.size());
            for (User u : list)
            {
                if (op == 1541)
                {
                    out.u(u.name).l(u.balance);
                }
                else
                {
                    out.i(all.indexOf(u) + 1).u(u.name).b(0).b(online.containsKey(key(u.name)) ? 1 : 0).l(u.balance).s(0);
                }
            }
            send(op == 1541 ? 1795 : 1797, out);
        }

        // 2312: the room (flags bit 0) and its tables (flags bit 1, leaves), or the tables alone; node = u8 id,
        // u8 flags, u8 state, UTF name, UTF description, i32 players, u8 n, n x (UTF key, UTF value)
        Out nodes(boolean tablesOnly)
        {
            int players = tables.stream().mapToInt(t -> t.count(-1)).sum();
            Out out = new Out().b(tables.size() + (tablesOnly ? 0 : 1));
            if (!tablesOnly)
            {
                out.b(ROOM).b(1).b(0).u("Hold'em Room").u("No-limit Texas Hold'em").i(players).b(1).u("tables").u("2");
            }
            tables.forEach(t -> node(out, t));
            return out;
        }

        Out node(Out out, Table t)
        {
            String blinds = t.sb + "/" + 2 * t.sb;
            out.b(t.id).b(2).b(t.running ? 1 : 0).u(t.name).u(LIMITS[t.limit] + ", blinds " + blinds).i(t.count(-1));
            return out.b(2).u("blinds").u(blinds).u("seats").u("" + t.size);
        }

        // 2067 / 2049 sub-commands: 0x0101 moves at the table, 0x4500 requests (0x4000 a seat's profile, -1 = this
        // user; 0x4001 counters; 0x4003 lobby texts), 0x5000 the avatar upload of GameProtocol.sendAvatar
        void request(int sub, DataInputStream in) throws IOException
        {
            if (sub == 0x5000)
            {
                avatar(in);
                return;
            }
            if (sub == 0x1001)
            {
                // GameProtocol.sendTableOp: i8 limit, i64 small blind, i8 selected table, i8 seats, for the newest own table
                int limit = in.readByte();
                long blind = in.readLong();
                in.readByte();
                int size = in.readByte();
                tables.stream().filter(t -> t.owner == this && !t.running).reduce((a, b) -> b).ifPresent(t -> {
                    t.limit = Math.floorMod(limit, 3);
                    t.sb = (int) Math.max(1, blind);
                    t.size = Math.max(2, Math.min(8, size));
                    t.chips[1] = 200L * t.sb;
                });
                return;
            }
            int at = in.readByte(), what = in.readUnsignedShort();
            boolean seated = table != null && at >= 0 && at < 8 && table.names[at] != null;
            if (sub == 0x0101 && table != null)
            {
                table.command(this, at, what, what >= 20 && what <= 22 ? in.readLong() : 0L);
            }
            else if (sub == 0x4500 && what == 0x4000 && (at < 0 || seated))
            {
                send(2320, new Out().s(0x4000).b(at).u(at < 0 ? user.name : table.names[at])
                                    .skins(at < 0 ? user.avatar : table.skin(at)));
            }
            else if (sub == 0x4500 && (what == 0x4001 || what == 0x4003))
            {
                Out counters = new Out().s(0x4001).b(0).l(user.played).l(user.won).l(user.balance).add(new byte[96]);
                send(2320, what == 0x4001 ? counters : new Out().s(0x4003).s(0));
            }
        }

        // u8 n, n x (u8 slot, i16 value): stored for the user, shown to the table as 2320 0x4000
        void avatar(DataInputStream in) throws IOException
        {
            int[] values = user.avatar == null ? new int[7] : user.avatar.clone();
            for (int n = in.readUnsignedByte(); n > 0; n--)
            {
                int slot = in.readUnsignedByte(), value = in.readShort();
                values[slot % 7] = value;
            }
            user.avatar = values;
            if (table != null)
            {
                table.broadcast(2320, new Out().s(0x4000).b(seat).u(user.name).skins(values));
            }
        }

        // 2054 (i8 type, UTF line) -> 2308 (UTF name, UTF line) to the others at the table, or in the lobby
        void chat(int type, String line)
        {
            Collection<Session> others = table != null ? table.watchers : online.values();
            others.stream().filter(s -> s != this && s.table == table)
                  .forEach(s -> s.send(2308, new Out().u(user.name).u(line)));
        }

        // 2053 raw commands, for tests
        void raw(String command) throws IOException
        {
            String[] words = command.split("\\s+", 2);
            User who = words.length > 1 ? users.get(key(words[1])) : user;
            String avatar = who == null || who.avatar == null ? "none"
                            : Arrays.toString(who.avatar).replaceAll("[\\[\\] ]", "");
            switch (words[0].toLowerCase())
            {
                case "error" -> send(0x8001, new Out().b(7).u("A test error, asked for with a raw command"));
                case "notice" -> send(8193, new Out().b(1).b(2).u("Notice " + ++notices + " from the server"));
                case "mail" -> send(2320, new Out().s(0xA004).b(0).l(0).b(1).u("Message " + ++notices
                                          + ": your balance is " + user.balance).b(0).b(2).l(user.balance));
                case "drop" ->
                {
                    socket.setSoLinger(true, 0);
                    socket.close();
                }
                case "avatar" -> send(2308, new Out().u("Server").u("avatar " + avatar));
                case "end" ->
                {
                    // the server ends the player's table session (2309 with its reason)
                    leave();
                    send(2309, new Out().u("The table is closed"));
                }
                default -> send(2308, new Out().u("Server").u("Raw commands: error, notice, mail, drop, avatar [name], end"));
            }
        }

        // 1047: 2314 (UTF inviter, bool, i32 id) and the text as 1293 to the invited user, or 2315 back when offline
        void invite(String name, String text)
        {
            Session other = online.get(key(name));
            if (other == null || other == this)
            {
                send(2315, new Out().u(name).b(0).u(name + " is not online"));
                return;
            }
            invites.put(nextId, user.name);
            other.send(2314, new Out().u(user.name).b(1).i(nextId++));
            other.send(1293, new Out().u(user.name).u(text));
        }

        // 2061: 2315 (UTF name, u8 accepted, UTF text) to the inviter; accepting joins the inviter's table
        void answer(int invitation, boolean accepted)
        {
            Session inviter = online.get(key(invites.getOrDefault(invitation, "")));
            invites.remove(invitation);
            if (inviter != null)
            {
                String text = user.name + (accepted ? " accepts" : " declines") + " the invitation";
                inviter.send(2315, new Out().u(user.name).b(accepted ? 1 : 0).u(text));
                if (accepted && inviter.table != null && inviter.table != table)
                {
                    inviter.table.join(this);
                }
            }
        }
    }

    // eight seats of computer players and players; 2304 packets are u8 table, i16 op, body
    static final class Table
    {
        final int id;
        int sb, limit, size = 8;
        Session owner; // who asked for this table (0x1001 sets it up)
        final String name;
        final List<Session> watchers = new ArrayList<>();
        final String[] names = new String[8];
        final Session[] humans = new Session[8];
        final int[][] skins = new int[8][];
        final long[] chips = new long[8], start = new long[8], bet = new long[8], paid = new long[8];
        final boolean[] inHand = new boolean[8], folded = new boolean[8], acted = new boolean[8], gone = new boolean[8];
        final byte[][] hole = new byte[8][2];
        final byte[] board = new byte[5];
        final List<Byte> deck = new ArrayList<>();
        int dealer = -1, turn = -1, street, dealt;
        long current, step, due;
        boolean running;

        Table(int id, String name, int sb, int bots)
        {
            this.id = id;
            this.name = name;
            this.sb = sb;
            for (int k = 0, seat = 1; k < bots; k++, seat += 2)
            {
                names[seat] = BOTS[(2 * id + k) % BOTS.length];
                skins[seat] = new int[] {k, id, k + id, 1, 2, 3, seat};
                chips[seat] = 200L * sb;
            }
        }

        int[] skin(int seat)
        {
            return humans[seat] != null ? humans[seat].user.avatar : skins[seat];
        }

        // the character id a viewer is shown: 18 marks the viewer's own seat (GameScreen, event 21)
        int character(int seat, Session viewer)
        {
            return humans[seat] == viewer ? 18 : humans[seat] != null ? 19 : seat;
        }

        Out t(int op)
        {
            return new Out().b(id).s(op);
        }

        void broadcast(int op, Out out)
        {
            watchers.forEach(s -> s.send(op, out));
        }

        // what: -1 seated, 0 in the hand, 1 can still bet, 2 has to act in this round, 3 not folded
        boolean is(int k, int what)
        {
            boolean live = inHand[k] && !folded[k], able = live && chips[k] > 0;
            return what < 0 ? names[k] != null : what == 0 ? inHand[k] : what == 3 ? live : what == 1 ? able
                   : able && (bet[k] < current || !acted[k] && count(1) > 1);
        }

        IntStream seats(int what)
        {
            return IntStream.range(0, 8).filter(k -> is(k, what));
        }

        int count(int what)
        {
            return (int) seats(what).count();
        }

        int next(int from, int what)
        {
            return IntStream.rangeClosed(1, 8).map(i -> (from + i + 8) % 8).filter(k -> is(k, what)).findFirst().orElse(-1);
        }

        long pot()
        {
            return Arrays.stream(paid).sum();
        }

        // 2304 op 128: i8 -1, i8 n, n x i8 free seat
        Out freeSeats()
        {
            Out out = t(128).b(-1).b(size - count(-1));
            IntStream.range(0, size).filter(k -> names[k] == null).forEach(out::b);
            return out;
        }

        // 2056 on a table: 2305, the 2311 snapshot (u8 1, i8 18, UTF name; i8 n, n x (i8 character, i8 seat, UTF name,
        // skins, i64 chips, i8 0 cards); bool false), then the free seats
        void join(Session s)
        {
            s.leave();
            free(s.user.name);
            s.table = this;
            watchers.add(s);
            s.send(2305, null);
            Out snapshot = new Out().b(1).b(18).u(s.user.name).b(count(-1));
            seats(-1).forEach(k -> snapshot.b(character(k, s)).b(k).u(names[k]).skins(skin(k)).l(chips[k]).b(0));
            s.send(2311, snapshot.b(0));
            s.send(2304, freeSeats());
        }

        void leave(Session s)
        {
            watchers.remove(s);
            s.table = null;
            int k = s.seat;
            s.seat = -1;
            if (k >= 0)
            {
                humans[k] = null;
                gone[k] = running && inHand[k]; // the seat empties when the hand is over
                names[k] = gone[k] ? names[k] : null;
                if (gone[k] && !folded[k])
                {
                    fold(k);
                }
            }
            free(null);
        }

        // a seat left during a hand is free once no player is left here, or when its player comes back
        void free(String name)
        {
            boolean nobody = Arrays.stream(humans).allMatch(Objects::isNull);
            for (int k = 0; k < 8; k++)
            {
                if (gone[k] && (nobody || names[k].equals(name)))
                {
                    names[k] = null;
                    gone[k] = inHand[k] = false;
                }
            }
        }

        // 2049 u16 0x0101 codes: 1 takes a seat, 16 is ready for the next hand, 19-31 are moves
        void command(Session s, int at, int code, long amount)
        {
            if (code == 1)
            {
                takeSeat(s, at);
            }
            s.ready |= code == 16;
            if (code >= 19 && running && s.seat >= 0 && s.seat == turn && !act(turn, code, amount))
            {
                prompt(turn);
            }
        }

        // 2304 op 16 to everyone here: i8 n, n x (i8 seat, i8 character, i64 chips, UTF name, skins)
        void takeSeat(Session s, int k)
        {
            if (s.seat >= 0 || k < 0 || k >= size || names[k] != null)
            {
                s.send(0x8004, new Out().b(2).u("That seat can't be taken"));
                return;
            }
            names[k] = s.user.name;
            humans[k] = s;
            chips[k] = 200L * sb;
            s.seat = k;
            s.ready = true;
            for (Session w : watchers)
            {
                Out players = t(16).b(count(-1));
                seats(-1).forEach(j -> players.b(j).b(character(j, w)).l(chips[j]).u(names[j]).skins(skin(j)));
                w.send(2304, players);
                w.send(2304, freeSeats());
            }
            due = running ? due : System.currentTimeMillis() + 300;
        }

        void tick(long now)
        {
            boolean ready = Arrays.stream(humans).allMatch(h -> h == null || h.ready);
            if (running && turn >= 0 && now >= due)
            {
                // a computer seat checks or calls; a player whose minute ran out checks or folds
                act(turn, current == bet[turn] ? 19 : humans[turn] == null ? 20 : 31, 0L);
            }
            else if (!running && Arrays.stream(humans).anyMatch(Objects::nonNull) && now >= due
                     && (ready || now >= due + 30000))
            {
                startHand();
            }
        }

        // op 1 (i8 dealer, i16 0, i8 first to act, i8 0 pots, i8 0, i8 n, n x (i8 seat, i64 chips), i64 small blind),
        // 4097 blinds (i8 2, 2 x (i8 seat, i16 move, i64 bet, i64 chips), pots, bool), 4098 hole cards
        void startHand()
        {
            for (int k = 0; k < 8; k++)
            {
                names[k] = gone[k] ? null : names[k];
                chips[k] = names[k] != null && chips[k] < 2 * sb ? 200L * sb : chips[k]; // a rebuy
                inHand[k] = names[k] != null;
                folded[k] = acted[k] = gone[k] = false;
                bet[k] = paid[k] = 0;
                start[k] = chips[k];
            }
            deck.clear();
            IntStream.range(0, 64).filter(c -> (c & 15) >= 1 && (c & 15) <= 13).forEach(c -> deck.add((byte) c));
            Collections.shuffle(deck, random);
            running = true;
            street = dealt = 0;
            dealer = next(dealer, 0);
            int small = count(0) == 2 ? dealer : next(dealer, 0), big = next(small, 0);
            Out state = t(1).b(dealer).s(0).b(next(big, 1)).b(0).b(0).b(count(0));
            seats(0).forEach(k -> state.b(k).l(chips[k]));
            broadcast(2304, state.l(sb));
            post(small, sb);
            post(big, 2 * sb);
            current = Math.max(bet[small], bet[big]);
            step = 2 * sb;
            Out blinds = t(4097).b(2);
            IntStream.of(small, big).forEach(k -> blinds.b(k).s(chips[k] == 0 ? 22 : 21).l(bet[k]).l(chips[k]));
            broadcast(2304, blinds.b(1).l(pot()).b(0));
            seats(0).forEach(k -> hole[k] = new byte[] {deck.remove(0), deck.remove(0)});
            for (Session w : watchers)
            {
                Out cards = t(4098).b(count(0));
                seats(0).forEach(k -> cards.b(k).b(2).add(humans[k] == w ? hole[k] : new byte[] {-2, -2}));
                w.send(2304, cards);
            }
            seats(0).filter(k -> humans[k] != null).forEach(k -> humans[k].user.played++);
            proceed(big);
        }

        void post(int k, long amount)
        {
            long pay = Math.min(amount, chips[k]);
            chips[k] -= pay;
            bet[k] += pay;
            paid[k] += pay;
        }

        // after seat k: the next seat to act gets the prompt, or the next street comes (4099 flop, 4100 turn,
        // 4101 river: i8 n, n cards, pots), or the hand ends
        void proceed(int k)
        {
            while (count(3) > 1 && next(k, 2) < 0 && street < 3)
            {
                street++;
                Arrays.fill(bet, 0);
                Arrays.fill(acted, false);
                current = 0;
                step = 2 * sb;
                Out cards = t(4098 + street).b(street == 1 ? 3 : 1);
                IntStream.range(0, street == 1 ? 3 : 1).forEach(n -> cards.b(board[dealt++] = deck.remove(0)));
                broadcast(2304, cards.b(1).l(pot()));
                k = dealer;
            }
            if (count(3) > 1 && next(k, 2) >= 0)
            {
                prompt(next(k, 2));
            }
            else
            {
                finish();
            }
        }

        // 256: i8 seat, i64 min raise, i64 max raise (totals for the round), i8 n, n x (i16 move [, i64 call if 20])
        void prompt(int k)
        {
            turn = k;
            due = System.currentTimeMillis() + (humans[k] == null ? 900 : 60000);
            long call = current - bet[k], max = bet[k] + chips[k];
            boolean calls = call == 0 || chips[k] > call, raises = max > current + step;
            Out out = t(256).b(k).l(Math.min(current + step, max)).l(max).b(2 + (calls ? 1 : 0) + (raises ? 1 : 0)).s(31);
            out = !calls ? out : call == 0 ? out.s(19) : out.s(20).l(call);
            broadcast(2304, (raises ? out.s(21) : out).s(22));
        }

        // plays a move (19 check, 20 call, 21 raise to a total, 22 all-in, 31 fold) for the seat to act;
        // 258: i8 seat, i16 move [, i64 bet, i64 chips, pots for 20/21/22]. False when the move isn't allowed
        boolean act(int k, int code, long amount)
        {
            long call = current - bet[k], max = bet[k] + chips[k];
            if (code == 31)
            {
                fold(k);
                return true;
            }
            if (code < 19 || code > 22 || code == 19 && call > 0 || code == 21 && max <= current + step)
            {
                return false;
            }
            long total = Math.min(max, code == 19 ? bet[k] : code == 20 ? current
                                       : code == 21 ? Math.max(current + step, amount) : max);
            code = total == max ? 22 : code == 20 && call == 0 ? 19 : code;
            if (total > current)
            {
                step = Math.max(step, total - current);
                current = total;
                Arrays.fill(acted, false);
            }
            post(k, total - bet[k]);
            acted[k] = true;
            Out out = t(258).b(k).s(code);
            broadcast(2304, code == 19 ? out : out.l(bet[k]).l(chips[k]).b(1).l(pot()));
            proceed(k);
            return true;
        }

        void fold(int k)
        {
            folded[k] = true;
            broadcast(2304, t(258).b(k).s(31));
            if (k == turn || count(3) == 1)
            {
                proceed(turn);
            }
        }

        // 4102 shows the hands left (i8 n, n x (i8 seat, i8 2, 2 cards, UTF hand), pots) unless one is left; each
        // level of the bets goes to the best hand that paid it (side pots); then 4103: i8 n, n x (i8 seat, UTF name,
        // i64 net for the hand, i8 7, the best five cards and the other two, UTF hand)
        void finish()
        {
            long[] won = new long[8];
            int[] score = new int[8];
            byte[][] shown = new byte[8][7];
            String[] hand = new String[8];
            Arrays.fill(hand, "");
            if (count(3) > 1)
            {
                Out show = t(4102).b(count(3));
                for (int k : seats(3).toArray())
                {
                    score[k] = score(ByteBuffer.allocate(7).put(hole[k]).put(board).array(), shown[k]);
                    hand[k] = handName(score[k]);
                    show.b(k).b(2).add(hole[k]).u(hand[k]);
                }
                broadcast(2304, show.b(1).l(pot()));
            }
            long previous = 0;
            for (long level : new TreeSet<>(seats(3).mapToObj(k -> paid[k]).toList()))
            {
                long low = previous, amount = Arrays.stream(paid).map(p -> Math.min(p, level) - Math.min(p, low)).sum();
                int best = seats(3).filter(k -> paid[k] >= level).map(k -> score[k]).max().getAsInt();
                int[] winners = seats(3).filter(k -> paid[k] >= level && score[k] == best).toArray();
                IntStream.range(0, winners.length).forEach(i -> won[winners[i]] += amount / winners.length);
                won[winners[0]] += amount % winners.length;
                previous = level;
            }
            won[next(-1, 3)] += pot() - Arrays.stream(won).sum(); // bets no hand left paid up to
            Out results = t(4103).b(count(0));
            for (int k : seats(0).toArray())
            {
                chips[k] += won[k];
                long net = chips[k] - start[k];
                results.b(k).u(names[k]).l(net).b(7).add(shown[k]).u(hand[k]);
                if (humans[k] != null)
                {
                    humans[k].user.won += net > 0 ? 1 : 0;
                    humans[k].user.balance += net;
                    humans[k].ready = false;
                }
            }
            broadcast(2304, results);
            running = false;
            turn = -1;
            due = System.currentTimeMillis() + 1500;
        }
    }
}
