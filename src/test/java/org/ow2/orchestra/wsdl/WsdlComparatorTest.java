/*
 * Tests WsdlComparator.checkSamePort against orders.wsdl by reading the file twice, changing one
 * copy and checking that the exception message names that change. The first reading is the
 * deployed port and the changed copy is the redeployed one, so each test case isolates a single
 * difference.
 */
package org.ow2.orchestra.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.Consumer;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.orchestra.facade.exception.IncompatibleWSDLException;

public class WsdlComparatorTest {

  private static final String NS = "urn:orders";

  /**
   * Each call parses the file again and builds a separate Definition, so changing one result
   * leaves every other reading as it was.
   */
  private static Definition read() throws WSDLException {
    WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    return reader.readWSDL(WsdlComparatorTest.class.getResource("/orders.wsdl").toString());
  }

  private static Port port(Definition def) {
    return def.getService(new QName(NS, "OrderService")).getPort("OrderPort");
  }

  private static Binding binding(Definition def) {
    return port(def).getBinding();
  }

  /**
   * Returns the first extensibility element of the given type, or null when there is none; a null
   * here would surface as a NullPointerException inside the change lambda.
   */
  private static <T> T first(List<?> extElements, Class<T> type) {
    for (Object extElt : extElements) {
      if (type.isInstance(extElt)) {
        return type.cast(extElt);
      }
    }
    return null;
  }

  /**
   * Applies the change to a second reading of the WSDL and checks that the comparator names it.
   */
  private static void assertIncompatible(String message, Consumer<Definition> change) throws WSDLException {
    Definition newDef = read();
    change.accept(newDef);
    try {
      // The old port comes from a fresh reading, so the change applied at newDef is the only
      // difference between the two ports.
      WsdlComparator.checkSamePort(port(read()), port(newDef));
      // fail throws an AssertionError, which the catch below does not intercept, so a missed
      // difference fails the test.
      fail("No difference found, expected: " + message);
    } catch (IncompatibleWSDLException e) {
      // The message must match exactly, so the comparator has to report this change before any
      // other check it makes.
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void samePortIsCompatible() throws Exception {
    // Two unchanged readings of the same file must pass without an exception.
    WsdlComparator.checkSamePort(port(read()), port(read()));
  }

  @Test
  public void bindingChangesAreNamed() throws Exception {
    assertIncompatible("Port name changed: was OrderPort, now is OrderPort2", d -> port(d).setName("OrderPort2"));
    assertIncompatible("Soap binding changed.",
        d -> first(binding(d).getExtensibilityElements(), SOAPBinding.class).setStyle("document"));
    // The binding has two operations, placeOrder and cancel; removing cancel leaves 1, as the
    // message expects.
    assertIncompatible("Binding operation number changed: was 2, now is 1",
        d -> binding(d).removeBindingOperation("cancel", null, null));
    assertIncompatible("Soap operation placeOrder changed.", d -> first(
        binding(d).getBindingOperation("placeOrder", null, null).getExtensibilityElements(), SOAPOperation.class)
        .setSoapActionURI("urn:orders#order"));
    assertIncompatible("Soap body changed.", d -> first(
        binding(d).getBindingOperation("cancel", null, null).getBindingInput().getExtensibilityElements(), SOAPBody.class)
        .setUse("encoded"));
  }

  @Test
  public void portTypeChangesAreNamed() throws Exception {
    assertIncompatible("PortType name changed: was {urn:orders}OrderPT, now is {urn:orders}OrderPT2",
        d -> binding(d).getPortType().setQName(new QName(NS, "OrderPT2")));
    assertIncompatible("Output for operation placeOrder not found.",
        d -> binding(d).getPortType().getOperation("placeOrder", null, null).setOutput(null));
    assertIncompatible("Part quantity type changed: was {http://www.w3.org/2001/XMLSchema}int, now is "
        + "{http://www.w3.org/2001/XMLSchema}long", d -> d.getMessage(new QName(NS, "OrderRequest")).getPart("quantity")
        .setTypeName(new QName("http://www.w3.org/2001/XMLSchema", "long")));
    // OrderRequest has two parts, quantity and one other; dropping quantity gives the counts 2 and
    // 1 in the message.
    assertIncompatible("Message part number changed: was 2, now is 1",
        d -> d.getMessage(new QName(NS, "OrderRequest")).getParts().remove("quantity"));
  }
}
