/*
 * Stand-in for the app's own AI-writing backend (which cannot be had): the text "generation" part.
 * Written from the app's callers only; everything is computed in memory from the request's own
 * text (titles, key points, requirements, reference essays, the article's sentences). No model,
 * no canned answers: every output is assembled from sentences and words of the input.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Text {
    private Text() {}

    private static final Pattern SENTENCE = Pattern.compile("[^。！？!?；;\\n]+[。！？!?；;…]*[”’」』\"]?");
    private static final String END = "。！？!?；;…";
    private static final String PUNCT = "，。！？!?；;：:、,.…“”‘’「」『』\"'（）()《》—- \t\r\n";
    private static final String[] CONNECTORS = {"同时，", "此外，", "换个角度看，", "更重要的是，", "由此可见，", "进一步说，", "不仅如此，", "回头来看，"};
    private static final String[] ORDINALS = {"首先，", "其次，", "再者，", "另外，", "还有，", "与此相关，"};
    private static final List<String> LEADS = new ArrayList<>(List.of("具体来说，", "比如，", "其实，", "谈到"));
    static { LEADS.addAll(List.of(CONNECTORS)); LEADS.addAll(List.of(ORDINALS)); }
    private static final String[][] SYNONYMS = {
        {"因此", "所以"}, {"但是", "然而"}, {"非常", "十分"}, {"很多", "许多"}, {"认为", "觉得"}, {"特别", "尤其"},
        {"可以", "能够"}, {"总是", "常常"}, {"希望", "期望"}, {"美丽", "秀美"}, {"快乐", "愉快"}, {"发现", "察觉"},
        {"马上", "立刻"}, {"仿佛", "好像"}, {"寻找", "找寻"}, {"努力", "用心"}, {"重要", "要紧"}, {"明白", "懂得"}};
    private static final Pattern BULLET = Pattern.compile("^[\\s\\-*•·#>]*(?:[0-9一二三四五六七八九十]+[、.．)）:：]|[(（][0-9一二三四五六七八九十]+[)）])?\\s*");
    private static final Pattern REQ_PREFIX = Pattern.compile("^(?:请|要|需要|希望|尽量|把|将|再|多)*(?:加入|增加|补充|添加|突出|强调|体现|写出|写|举出|举|改为|改成|换成|改写为|使用|用)?");

    // ---------------------------------------------------------------- basic splitting

    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = SENTENCE.matcher(text);
        while (m.find()) {
            String s = m.group().trim();
            if (len(stripPunct(s)) >= 2) out.add(s);
        }
        return out;
    }

    /** Paragraphs as the app splits them: separated by blank lines. */
    static List<String> paragraphs(String content) {
        List<String> out = new ArrayList<>();
        if (content == null) return out;
        for (String p : content.replace("\r\n", "\n").replace('\r', '\n').split("\\n[ \\t\\u3000]*\\n")) {
            if (!p.isBlank()) out.add(p.strip());
        }
        return out;
    }

    /** Paragraphs of pasted text: any line break ends one. */
    static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String l : text.split("\\r?\\n|\\r")) if (!l.isBlank()) out.add(l.strip());
        return out;
    }

    /** Key points of a draft: its lines without bullets or numbering. */
    static List<String> points(String draft) {
        List<String> out = new ArrayList<>();
        for (String l : lines(draft)) {
            String p = BULLET.matcher(l).replaceFirst("").strip();
            if (len(p) >= 2) out.add(p);
        }
        return out;
    }

    /** Non-whitespace characters: the app's "字数". */
    static int len(String s) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '\u3000') n++;
        return n;
    }

    static String stripPunct(String s) {
        if (s == null) return "";
        int a = 0, b = s.length();
        while (a < b && PUNCT.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && PUNCT.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    static String endSentence(String s) {
        s = s.strip();
        if (s.isEmpty()) return s;
        char c = s.charAt(s.length() - 1);
        if (END.indexOf(c) >= 0 || c == '”' || c == '」') return s;
        while (!s.isEmpty() && "，,、：:".indexOf(s.charAt(s.length() - 1)) >= 0) s = s.substring(0, s.length() - 1);
        return s + "。";
    }

    /** First clause of a sentence, at most max characters, without outer punctuation. */
    static String clause(String s, int max) {
        String t = stripPunct(stripLead(s));
        int cut = -1;
        for (int i = 4; i < t.length(); i++) if ("，,：:；;、".indexOf(t.charAt(i)) >= 0) { cut = i; break; }
        if (cut >= 4) t = t.substring(0, cut);
        if (t.length() > max) t = t.substring(0, max);
        return stripPunct(t);
    }

    /** The sentence without a leading connector such as "此外，" (added by compose and the rewrites). */
    static String stripLead(String s) {
        String t = s.strip();
        for (boolean again = true; again; ) {
            again = false;
            for (String c : LEADS) if (t.startsWith(c) && t.length() > c.length() + 1) { t = t.substring(c.length()); again = true; }
        }
        return t;
    }

    /** CJK bigrams and latin words of a text, for relevance scoring. */
    static Set<String> grams(String s) {
        Set<String> g = new LinkedHashSet<>();
        if (s == null) return g;
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isCjk(c) && i + 1 < s.length() && isCjk(s.charAt(i + 1))) g.add(s.substring(i, i + 2));
            if (Character.isLetterOrDigit(c) && !isCjk(c)) word.append(Character.toLowerCase(c));
            else { if (word.length() > 1) g.add(word.toString()); word.setLength(0); }
        }
        if (word.length() > 1) g.add(word.toString());
        return g;
    }

    static boolean isCjk(char c) { return c >= '\u4e00' && c <= '\u9fff'; }

    static int overlap(Set<String> focus, String s) {
        int n = 0;
        for (String g : grams(s)) if (focus.contains(g)) n++;
        return n;
    }

    /** The most frequent content bigrams/words of a text. */
    static List<String> topWords(String text, int n) {
        Map<String, Integer> freq = new LinkedHashMap<>();
        String stop = "的了是在我你他她它们这那有和也就都而及与着个一不人之为以上中来到说要会能";
        for (String s : sentences(text)) {
            for (String g : grams(s)) {
                if (g.length() == 2 && (stop.indexOf(g.charAt(0)) >= 0 || stop.indexOf(g.charAt(1)) >= 0)) continue;
                freq.merge(g, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> es = new ArrayList<>(freq.entrySet());
        es.sort((x, y) -> y.getValue() - x.getValue());
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : es) { if (out.size() >= n) break; out.add(e.getKey()); }
        return out;
    }

    /** Light rewording: swaps words for near-synonyms (direction alternates with the seed). */
    static String reword(String s, int seed) {
        String r = s;
        for (String[] p : SYNONYMS) {
            String from = (seed % 2 == 0) ? p[0] : p[1], to = (seed % 2 == 0) ? p[1] : p[0];
            r = r.replace(from, to);
        }
        return r;
    }

    /** The requirement as content: instruction verbs removed, e.g. "请加入一个例子" -> "一个例子". */
    static String requirementContent(String req) {
        if (req == null) return "";
        String r = stripPunct(req.strip());
        String c = stripPunct(REQ_PREFIX.matcher(r).replaceFirst(""));
        return c.isEmpty() ? r : c;
    }

    /** A requirement about manner only ("更生动", "简洁一些"), with no content of its own. */
    static boolean styleOnly(String req) {
        if (req == null || req.isBlank()) return true;
        String c = stripPunct(req).replaceAll("请|要|更加|更|再|写得|一些|一点|些|点|得", "");
        return len(c) <= 4;
    }

    static boolean wantsVivid(String req) { return req != null && req.matches(".*(生动|活泼|感染|有趣|形象).*"); }

    static boolean wantsShorter(String req) { return req != null && req.matches(".*(简|精炼|精简|短|压缩|删减|凝练).*"); }

    static boolean wantsLonger(String req) { return req != null && req.matches(".*(扩|详|丰富|展开|具体|细节|充实|长一些).*"); }

    static String md5(String s) { return hex("MD5", s, 32); }

    static String sha16(String s) { return hex("SHA-256", s == null ? "" : s.replaceAll("\\s+", ""), 16); }

    private static String hex(String alg, String s, int n) {
        try {
            byte[] d = MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.substring(0, n);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- article generation

    /**
     * Composes an article of about target characters: an opening on the title, one paragraph per
     * key point filled with the best-matching sentences of the materials and reference essays, a
     * closing that carries the requirement; then sentences are added until the length is reached.
     */
    static String compose(String title, List<String> pts, String req, List<String> refs, List<String> mats, int target) {
        String topic = stripPunct(title == null ? "" : title);
        String reqText = styleOnly(req) ? "" : requirementContent(req);
        Set<String> focus = grams(topic + reqText + String.join("", pts));
        List<String> pool = new ArrayList<>(new LinkedHashSet<>(concat(mats, refs)));
        if (pool.isEmpty()) for (String p : pts) pool.add(endSentence(p));
        if (pool.isEmpty() && !reqText.isEmpty()) pool.add(endSentence(reqText));
        if (pool.isEmpty()) pool.add(endSentence(topic.isEmpty() ? "写作从一个念头开始" : topic + "值得细细体会"));
        Set<String> used = new LinkedHashSet<>();
        List<List<String>> paras = new ArrayList<>();
        List<Set<String>> sources = new ArrayList<>();

        String opener = best(pool, focus, used, new LinkedHashSet<>());
        paras.add(new ArrayList<>(List.of(topic.isEmpty() ? opener : "谈到" + topic + "，" + opener)));
        sources.add(new LinkedHashSet<>(List.of(opener)));
        List<String> topics = pts.size() > 10 ? pts.subList(0, 10) : pts;
        int bodyCount = topics.isEmpty() ? Math.max(1, Math.min(8, target / 300)) : topics.size();
        for (int i = 0; i < bodyCount; i++) {
            List<String> p = new ArrayList<>();
            Set<String> src = new LinkedHashSet<>();
            if (!topics.isEmpty()) p.add(ORDINALS[Math.min(i, ORDINALS.length - 1)] + endSentence(topics.get(i)));
            String s = best(pool, topics.isEmpty() ? focus : grams(topics.get(i) + topic), used, src);
            p.add(s);
            src.add(s);
            paras.add(p);
            sources.add(src);
        }
        List<String> closing = new ArrayList<>();
        if (!reqText.isEmpty()) closing.add(endSentence("落笔时始终记着：" + reqText));
        String last = pts.isEmpty() ? pool.get(pool.size() - 1) : pts.get(pts.size() - 1);
        closing.add(vivid(endSentence((topic.isEmpty() ? "说到底" : "回到" + topic) + "，" + stripPunct(reword(stripLead(last), 0))), req));
        paras.add(closing);

        for (int round = 0; total(paras) < target && round < 10000; round++) {
            int k = 1 + round % bodyCount;
            boolean reuse = used.size() >= pool.size();
            String s = best(pool, grams(String.join("", paras.get(k))), used, sources.get(k));
            sources.get(k).add(s);
            paras.get(k).add(reuse ? CONNECTORS[(round + round / bodyCount) % CONNECTORS.length] + reword(stripPunct(s), round) + "。" : s);
        }
        StringBuilder sb = new StringBuilder();
        for (List<String> p : paras) { if (sb.length() > 0) sb.append("\n\n"); sb.append(String.join("", p)); }
        return sb.toString();
    }

    private static int total(List<List<String>> paras) {
        int n = 0;
        for (List<String> p : paras) for (String s : p) n += len(s);
        return n;
    }

    /**
     * The unused sentence most related to focus (ties keep the pool order). Once all are used: the
     * least recently used one not yet in this paragraph (exclude), so reuse cycles through the pool.
     */
    private static String best(List<String> pool, Set<String> focus, Set<String> used, Set<String> exclude) {
        String pick = null;
        int score = -1;
        for (String s : pool) {
            if (used.contains(s)) continue;
            int sc = overlap(focus, s);
            if (sc > score) { score = sc; pick = s; }
        }
        if (pick == null) {
            for (String s : used) if (!exclude.contains(s)) { pick = s; break; }
            if (pick == null) { pick = used.iterator().next(); exclude.clear(); }
            used.remove(pick);
        }
        used.add(pick);
        return pick;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    // ---------------------------------------------------------------- style extraction

    /** rule / spec / cot derived from the essay's own sentences, words and structure. */
    static String[] style(String title, String content) {
        List<String> paras = lines(content);
        List<String> sents = sentences(content);
        int chars = len(content);
        int avg = sents.isEmpty() ? 0 : chars / sents.size();
        int questions = 0, exclaims = 0, first = 0, dialog = 0;
        for (String s : sents) {
            if (s.contains("？") || s.contains("?")) questions++;
            if (s.contains("！") || s.contains("!")) exclaims++;
            if (s.contains("我")) first++;
            if (s.contains("“") || s.contains("「")) dialog++;
        }
        List<String> words = topWords(content, 6);
        String opening = sents.isEmpty() ? "" : sents.get(0);
        String ending = sents.isEmpty() ? "" : sents.get(sents.size() - 1);
        StringBuilder rule = new StringBuilder();
        rule.append("1. 句式：全文").append(sents.size()).append("句，平均每句约").append(avg).append("字，")
            .append(avg >= 30 ? "以舒展的长句为主。" : avg >= 15 ? "长短句交错。" : "以短句为主，节奏明快。").append('\n');
        rule.append("2. 人称：").append(first * 2 >= sents.size() && first > 0 ? "以第一人称“我”叙述，带个人体验。" : "以客观叙述为主，较少出现“我”。").append('\n');
        rule.append("3. 语气：设问").append(questions).append("处，感叹").append(exclaims).append("处")
            .append(dialog > 0 ? "，有" + dialog + "处引语或对话。" : "。").append('\n');
        rule.append("4. 常用词：").append(words.isEmpty() ? "（无）" : String.join("、", words)).append('\n');
        rule.append("5. 开篇：").append(opening.isEmpty() ? "（无）" : "以「" + clause(opening, 30) + "」起笔").append("；结尾：")
            .append(ending.isEmpty() ? "（无）" : "以「" + clause(ending, 30) + "」收束").append("。");
        StringBuilder spec = new StringBuilder("全文共").append(paras.size()).append("段，约").append(chars).append("字");
        if (title != null && !title.isBlank()) spec.append("，题为《").append(stripPunct(title)).append("》");
        spec.append("。\n");
        for (int i = 0; i < paras.size(); i++) {
            List<String> ps = sentences(paras.get(i));
            spec.append("第").append(i + 1).append("段（").append(len(paras.get(i))).append("字，").append(ps.size()).append("句）：")
                .append(ps.isEmpty() ? stripPunct(paras.get(i)) : clause(ps.get(0), 24)).append('\n');
        }
        StringBuilder cot = new StringBuilder();
        for (int i = 0; i < paras.size(); i++) {
            List<String> ps = sentences(paras.get(i));
            String key = ps.isEmpty() ? stripPunct(paras.get(i)) : clause(ps.get(0), 20);
            String verb = i == 0 ? "以「" + key + "」引入" : i == paras.size() - 1 ? "以「" + key + "」收尾" : "围绕「" + key + "」展开";
            cot.append(i + 1).append(". ").append(verb).append('\n');
        }
        return new String[]{rule.toString().strip(), spec.toString().strip(), cot.toString().strip()};
    }

    /** A title drawn from the text itself: its most representative first clause. */
    static String titleOf(String content) {
        List<String> t = titles(content, 1);
        return t.isEmpty() ? "" : t.get(0);
    }

    // ---------------------------------------------------------------- titles, points, diagnose

    /** Candidate titles: the clauses of the article's sentences that share most with its frequent words. */
    static List<String> titles(String content, int n) {
        Set<String> focus = new LinkedHashSet<>(topWords(content, 10));
        List<String> sents = sentences(content);
        List<String> ranked = new ArrayList<>(sents);
        ranked.sort(Comparator.comparingInt((String s) -> -overlap(focus, s)));
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String s : ranked) {
            String c = clause(s, 18);
            if (len(c) >= 4) out.add(c);
            if (out.size() >= n) break;
        }
        return new ArrayList<>(out);
    }

    /** Key points: 0 顺序提取 (the detail screen's default; numbered in the article's order, like 2), 1 简题 (one line per paragraph), 2 大纲 (numbered), 3 细纲 (numbered with sub-points). */
    static String extractPoints(String content, int type) {
        List<String> paras = paragraphs(content);
        if (paras.size() <= 1) paras = lines(content);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String p : paras) {
            List<String> ss = sentences(p);
            if (ss.isEmpty()) continue;
            i++;
            if (type == 1) sb.append(clause(ss.get(0), 20)).append('\n');
            else if (type == 2 || type == 0) sb.append(i).append(". ").append(stripPunct(ss.get(0))).append('\n');
            else {
                sb.append(i).append(". ").append(stripPunct(ss.get(0))).append('\n');
                for (int k = 1; k < ss.size() && k <= 4; k++) sb.append("   - ").append(clause(ss.get(k), 30)).append('\n');
            }
        }
        return sb.toString().strip();
    }

    /** Advice items {text, scope}; each quotes 「a sentence of the article」 verbatim. */
    static List<String[]> diagnose(String title, String content) {
        List<String[]> items = new ArrayList<>();
        List<String> paras = paragraphs(content);
        Set<String> seen = new LinkedHashSet<>();
        for (String p : paras) {
            List<String> ss = sentences(p);
            for (String s : ss) {
                String q = stripQuoteMarks(s);
                if (len(s) > 60 && seen.add(q)) items.add(new String[]{"「" + q + "」句子较长（" + len(s) + "字），建议拆成两句，让意思更清楚。", "single"});
            }
            if (ss.size() == 1 && len(p) < 40 && seen.add(stripQuoteMarks(ss.get(0))))
                items.add(new String[]{"「" + stripQuoteMarks(ss.get(0)) + "」所在段落只有一句，略显单薄，可补充细节或例子。", "single"});
            Map<String, Integer> count = new LinkedHashMap<>();
            for (String s : ss) for (String g : grams(s)) count.merge(g, 1, Integer::sum);
            for (Map.Entry<String, Integer> e : count.entrySet()) {
                if (e.getValue() < 3 || e.getKey().length() < 2) continue;
                for (String s : ss) {
                    if (s.contains(e.getKey()) && seen.add(stripQuoteMarks(s))) {
                        items.add(new String[]{"「" + stripQuoteMarks(s) + "」与同段其他句子反复使用“" + e.getKey() + "”，可换一种说法。", "single"});
                        break;
                    }
                }
                break;
            }
        }
        List<String> all = sentences(content);
        if (!all.isEmpty()) {
            String t = stripPunct(title == null ? "" : title);
            String open = stripQuoteMarks(all.get(0));
            if (!t.isEmpty() && overlap(grams(t), open) == 0)
                items.add(new String[]{"「" + open + "」作为开头没有直接点出题目“" + t + "”，可让开篇更快切题。", "global"});
            String end = stripQuoteMarks(all.get(all.size() - 1));
            if (all.size() > 1) items.add(new String[]{"「" + end + "」作为结尾，可再呼应开头「" + clause(open, 16) + "」，让全文首尾贯通。", "global"});
        }
        return items;
    }

    private static String stripQuoteMarks(String s) {
        return s.replace("「", "").replace("」", "").strip();
    }

    // ---------------------------------------------------------------- paragraph operations

    /** op 1: the paragraph rewritten with the requirement. */
    static String rewriteParagraph(String old, String req, List<String> context, int seed) {
        List<String> ss = sentences(old);
        if (ss.isEmpty()) ss = new ArrayList<>(List.of(old.strip()));
        List<String> out = new ArrayList<>();
        for (String s : ss) out.add(reword(s, seed));
        if (wantsShorter(req) && out.size() > 1) {
            Set<String> focus = grams(old);
            List<String> keep = new ArrayList<>(out);
            keep.sort(Comparator.comparingInt((String s) -> -overlap(focus, s)));
            Set<String> chosen = new LinkedHashSet<>(keep.subList(0, (out.size() + 1) / 2));
            chosen.add(out.get(0));
            out.removeIf(s -> !chosen.contains(s));
        } else if (out.size() >= 3 && String.join("", out).equals(String.join("", ss))) {
            String last = out.remove(out.size() - 1);
            out.add(out.size() - 1, last);
        }
        if (wantsLonger(req)) {
            Set<String> used = new LinkedHashSet<>(ss);
            for (String c : context) if (!used.contains(c) && !old.contains(stripPunct(stripLead(c)))) { out.add(CONNECTORS[seed % CONNECTORS.length] + reword(stripPunct(stripLead(c)), seed) + "。"); break; }
        }
        String rc = styleOnly(req) ? "" : requirementContent(req);
        if (!rc.isEmpty() && !wantsShorter(req) && !wantsLonger(req)) out.add(endSentence((req.contains("例") ? "比如，" : "具体来说，") + rc));
        String r = vivid(String.join("", out), req);
        return r.equals(old.strip()) ? "其实，" + r : r;
    }

    /** op 2: a new paragraph to follow the anchor, built from the requirement and related sentences. */
    static String newParagraph(String anchor, String req, List<String> context, int seed) {
        Set<String> focus = grams(anchor + req);
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (String c : context) if (!anchor.contains(stripPunct(stripLead(c)))) distinct.add(stripLead(c));
        List<String> cands = new ArrayList<>(distinct);
        cands.sort(Comparator.comparingInt((String s) -> -overlap(focus, s)));
        List<String> out = new ArrayList<>();
        String rc = styleOnly(req) ? "" : requirementContent(req);
        List<String> as = sentences(anchor);
        String lead = as.isEmpty() ? stripPunct(anchor) : clause(as.get(as.size() - 1), 20);
        out.add(endSentence("顺着“" + lead + "”往下说" + (rc.isEmpty() ? "" : "，" + rc)));
        for (int i = 0; i < cands.size() && i < 3; i++) out.add(CONNECTORS[(seed + i) % CONNECTORS.length] + reword(stripPunct(cands.get(i)), seed) + "。");
        if (out.size() == 1) for (int i = as.size() - 1; i >= 0 && out.size() < 3; i--) out.add(reword(as.get(i), seed + 1));
        return vivid(String.join("", out), req);
    }

    /** op 3 / op 4: a fragment to put at [start,end) of the paragraph, fitting its punctuation. */
    static String fragment(String para, int start, int end, String req, int seed) {
        start = Math.max(0, Math.min(start, para.length()));
        end = Math.max(start, Math.min(end, para.length()));
        String rc = styleOnly(req) ? "" : requirementContent(req);
        String selected = para.substring(start, end);
        String body;
        if (!selected.isEmpty()) {
            body = reword(selected, seed);
            if (!rc.isEmpty()) body = stripPunct(body) + "，" + rc + tailPunct(selected);
            int comma = selected.indexOf('，');
            if (body.equals(selected) && comma > 0 && comma < selected.length() - 1) {
                String tail = tailPunct(selected), core = selected.substring(0, selected.length() - tail.length());
                body = stripPunct(core.substring(comma + 1)) + "，" + core.substring(0, comma) + tail;
            }
            if (body.equals(selected)) body = "其实" + body;
            return vivid(body, req);
        }
        String around = para.substring(0, start);
        List<String> before = sentences(around);
        body = rc.isEmpty() ? (before.isEmpty() ? clause(para, 12) : clause(reword(before.get(before.size() - 1), seed), 12)) : rc;
        char prev = start == 0 ? '。' : para.charAt(start - 1);
        boolean sentenceStart = END.indexOf(prev) >= 0 || prev == '\n' || prev == '”';
        if (sentenceStart) return endSentence(body);
        return (PUNCT.indexOf(prev) >= 0 ? "" : "，") + stripPunct(body) + (start < para.length() && PUNCT.indexOf(para.charAt(start)) < 0 ? "，" : "");
    }

    /** For a "生动/活泼" requirement the text ends with an exclamation instead of a full stop. */
    private static String vivid(String text, String req) {
        return wantsVivid(req) && text.endsWith("。") ? text.substring(0, text.length() - 1) + "！" : text;
    }

    private static String tailPunct(String s) {
        int b = s.length();
        while (b > 0 && PUNCT.indexOf(s.charAt(b - 1)) >= 0 && !Character.isWhitespace(s.charAt(b - 1))) b--;
        return s.substring(b);
    }

    /** A short preview: the first 100 characters on one line. */
    static String shortContent(String content) {
        String one = content == null ? "" : content.replaceAll("\\s+", " ").strip();
        return one.length() > 100 ? one.substring(0, 100) : one;
    }
}
