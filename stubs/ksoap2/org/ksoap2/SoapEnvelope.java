/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is served by no registry here): only what FBService
 * needs. It writes a SOAP 1.1 envelope around the body and reads the body of the answer.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * The answer's body: what parseBody read, or the SoapFault the server sent.
     */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /**
     * Reads an answer with a namespace-aware parser up to the first element of its Body.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                parser.nextTag();
                bodyIn = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())
                        ? readFault(parser) : parseBody(parser);
                return;
            }
        }
        throw new XmlPullParserException("The answer has no SOAP Body");
    }

    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String faultcode = null;
        String faultstring = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && "Fault".equals(parser.getName()))) {
            if (event == XmlPullParser.START_TAG && "faultcode".equals(parser.getName())) {
                faultcode = parser.nextText();
            } else if (event == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                faultstring = parser.nextText();
            }
        }
        return new SoapFault(faultcode, faultstring);
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads the Body's first element, where the parser stands.
     */
    protected abstract Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
