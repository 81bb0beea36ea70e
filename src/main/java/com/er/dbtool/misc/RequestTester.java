/*
 * Repeatedly sends HTTP requests built from data files and times both the requests and a fixed
 * database query. test loads the JdbcTemplate from /app.xml, reads default headers from
 * header.data in the /requests classpath directory and parses every other file there into headers
 * and form fields. It starts one thread per file, and each thread loops until interrupted: it
 * calls exec, prints ok or err with the elapsed milliseconds, times the query and then sleeps. All
 * threads share the JdbcTemplate, and each thread has its own header and field maps.
 */
package com.er.dbtool.misc;

import com.fenverio.robotface.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按 /requests 下的数据文件循环发送请求，并记录请求与数据库查询的耗时
 *
 */
public class RequestTester {
    private JdbcTemplate jdbcTemplate;
    public void test() throws Exception {
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
        
        URL resource = RequestTester.class.getResource("/requests");
        
        if (resource == null) {
            return;
        }
        
        // Only a /requests directory on the file system is found, not one inside a jar (null).
        final File dir = FileUtils.toFile(resource);
        
        if (dir == null || !dir.exists() || dir.listFiles().length == 0) {
            System.out.println("no request data file found in:" + dir);
            return;
        }
        
        File headerDataFile = new File(dir, "header.data");
        // header.data must exist, or readLines throws. Lines are read in the platform default
        // charset and split at the first colon, so values may hold colons: "Method:post" gives key
        // Method and value post.
        List<String> hlines = FileUtils.readLines(headerDataFile);
        HashMap<String, String> defaulthmap = new HashMap<String, String>();
        for (String hl : hlines) {
            int i = hl.indexOf(":");
            if (i == -1) {
                continue;
            }
            defaulthmap.put(hl.substring(0, i), hl.substring(i + 1));
        }
        
        for (File datafile : dir.listFiles()) {
            if (datafile.getName().equalsIgnoreCase("header.data")) {
                continue;
            }
            List<String> dlines = FileUtils.readLines(datafile);
            // Each file starts from a copy of the defaults, so its own header lines override them
            // without changing what other files see.
            HashMap<String, String> hmap = new HashMap<String, String>(defaulthmap);
            HashMap<String, String> datamap = new HashMap<String, String>();
            for (String l : dlines) {
                // A leading "-" marks a header line that overrides a default; other lines are form
                // fields. For example, "-Method:get" sets Method, and "q:hello" adds the field q.
                boolean isheader = l.startsWith("-");
                if (isheader) {
                    l = l.substring(1);
                }
                int i = l.indexOf(":");
                if (i == -1) {
                    continue;
                }
                if (isheader) {
                    hmap.put(l.substring(0, i), l.substring(i + 1));
                } else {
                    datamap.put(l.substring(0, i), l.substring(i + 1));
                }
            }
            
            // The anonymous Runnable captures hmap, datamap and datafile, each of which is fixed
            // for its thread.
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        long st = System.currentTimeMillis();
                        String response = exec(hmap, datamap);
                        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                        System.out.println(time + "::"+datafile.getName()+"::" + ((response == null) ? "err" : "ok") + ",duration=" + (System.currentTimeMillis() - st));
                        
                        st = System.currentTimeMillis();
                        // The result is discarded, because only the query duration is printed.
                        jdbcTemplate.queryForList("select distinct ontologydi0_.id as id33_0_, tags1_.id as id35_1_, ontologydi0_.code as code33_0_, ontologydi0_.default_value as default3_33_0_, ontologydi0_.name as name33_0_, ontologydi0_.priority as priority33_0_, tags1_.dim_id as dim5_35_1_, tags1_.name as name35_1_, tags1_.priority as priority35_1_, tags1_.tag as tag35_1_, tags1_.dim_id as dim5_33_0__, tags1_.id as id0__ from pub_kb_dim ontologydi0_ left outer join pub_kb_dim_tag tags1_ on ontologydi0_.id=tags1_.dim_id order by ontologydi0_.priority, tags1_.priority asc");
                        System.out.println(time+ "::db select::ok,duration=" + (System.currentTimeMillis() - st));
                        try {
                            // The sleep length in milliseconds comes from the system property
                            // request_tester.sleep and defaults to 5000. Catching
                            // InterruptedException clears the interrupt flag, so the loop keeps
                            // running after an interrupt during the sleep.
                            Thread.sleep(Long.getLong("request_tester.sleep", 5000));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            
            t.start();
        }
        
    }
    
    /**
     * Takes its own copy of the headers, so removing URL and Method leaves the caller's map intact
     * for the next round. Returns the body decoded as UTF-8, or null after printing the stack
     * trace on any exception.
     */
    private String exec(Map<String, String> headers, Map<String, String> data) {
        headers = new HashMap<String, String>(headers);
        String url = headers.remove("URL");
        String method = headers.remove("Method");
        
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            // Only a case-insensitive "post" sends a body. setRequestMethod is never called, so
            // the request goes out as GET unless setDoOutput(true) below turns it into POST.
            boolean post = "post".equalsIgnoreCase(method);
            Iterator<Map.Entry<String, String>> hit = headers.entrySet().iterator();
            while (hit.hasNext()) {
                Map.Entry<String, String> e = hit.next();
                // Blank keys are skipped, and every other entry, including an unknown name, is
                // sent as a request header.
                if (StringUtils.isNotBlank(e.getKey())) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (post) {
                conn.setDoOutput(post);
                Iterator<Map.Entry<String, String>> dit = data.entrySet().iterator();
                StringBuilder b = new StringBuilder();
                while (dit.hasNext()) {
                    Map.Entry<String, String> e = dit.next();
                    if (StringUtils.isNotBlank(e.getKey())) {
                        // Values are URL-encoded but keys are not, and a trailing "&" is left. For
                        // example, {q: "a b"} gives "q=a+b&".
                        b.append(e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8") + "&");
                    }
                }
                
                outputStream = conn.getOutputStream();
                outputStream.write(b.toString().getBytes("utf-8"));
                outputStream.flush();
                outputStream.close();
            }
            
            // HttpURLConnection throws an IOException here for error statuses, so such responses
            // return null and print err.
            inputStream = conn.getInputStream();
            byte[] txtBytes = IOUtils.toByteArray(inputStream);
            inputStream.close();
            
            return new String(txtBytes, "utf-8");
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the streams again quietly, which covers exceptions thrown
            // before the explicit close calls.
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
        }
        
    }
    
    public static void main(String[] args) throws Exception {
        new RequestTester().test();
    }
    
}
