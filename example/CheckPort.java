import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.ow2.orchestra.facade.exception.IncompatibleWSDLException;
import org.ow2.orchestra.wsdl.WsdlComparator;

/**
 * Checks that port PORT of service SERVICE in NEW.wsdl is compatible with the same port in OLD.wsdl.
 * Usage: java -cp CLASSPATH example/CheckPort.java OLD.wsdl NEW.wsdl SERVICE PORT
 */
public class CheckPort {

  public static void main(String[] args) throws Exception {
    WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
    // Turns off the reader's progress messages so the only output is the result line.
    reader.setFeature("javax.wsdl.verbose", false);
    try {
      // The old port goes first and the new one second, both found by the same service and port
      // names.
      WsdlComparator.checkSamePort(port(reader.readWSDL(args[0]), args[2], args[3]),
          port(reader.readWSDL(args[1]), args[2], args[3]));
      System.out.println("compatible");
    } catch (IncompatibleWSDLException e) {
      System.out.println(e.getMessage());
    }
  }

  private static Port port(Definition def, String service, String port) {
    // The service is looked up in the file's own target namespace.
    return def.getService(new QName(def.getTargetNamespace(), service)).getPort(port);
  }
}
