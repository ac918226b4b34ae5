/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no registry here): writes
 * the request's SoapObject as an element with one child a property, and takes as the response the
 * text of the first element inside the answer's response element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * As an ASMX (.NET) service expects: the properties are in the operation's namespace.
     */
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        return bodyIn;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        String propertyNamespace = dotNet ? bodyOut.namespace : "";
        if (dotNet)
            writer.setPrefix("", bodyOut.namespace);
        writer.startTag(bodyOut.namespace, bodyOut.name);
        for (PropertyInfo property : bodyOut.properties) {
            writer.startTag(propertyNamespace, property.name);
            writer.text(String.valueOf(property.value));
            writer.endTag(propertyNamespace, property.name);
        }
        writer.endTag(bodyOut.namespace, bodyOut.name);
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parser.nextTag() == XmlPullParser.START_TAG ? parser.nextText() : null;
    }
}
