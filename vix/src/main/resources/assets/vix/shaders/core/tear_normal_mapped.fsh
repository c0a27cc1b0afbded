#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec4 overlayColor;
in vec4 lightMapColor;
in vec2 texCoord0;
in vec3 viewNormal;

out vec4 fragColor;

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
    vec4 color = texel * vertexColor * ColorModulator;
    if (color.a < 0.004) {
        discard;
    }
    // The texture's alpha serves as a height map: its slope tilts the surface normal, so a
    // scratch's rim catches the light while its groove falls into shade.
    vec3 normal = normalize(normalize(viewNormal) + vec3(dFdx(texel.a), dFdy(texel.a), 0.0) * 4.0);
    float shade = clamp(0.6 + 0.4 * dot(normal, normalize(vec3(0.3, 0.8, 0.5))), 0.0, 1.0);
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a) * shade;
    fragColor = vec4(color.rgb * lightMapColor.rgb, color.a);
}
