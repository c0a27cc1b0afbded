#version 150

// Radius scan around the player: rebuilds each pixel's world position from depth, then tints
// rings that travel outwards from the player inside DomainRadius, with a rotating sweep.
uniform sampler2D DiffuseSampler;
uniform sampler2D DiffuseDepthSampler;
uniform mat4 InverseTransformMatrix;
uniform mat4 ModelViewMat;
uniform vec3 CameraPosition;
uniform vec3 PlayerPosition;
uniform float DomainRadius;
uniform float ScanTime;
uniform float ScanSpeed;
uniform float ScanFrequency;
uniform float SweepSpeed;
uniform float TintAlpha;
uniform vec3 TintColor;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(DiffuseSampler, texCoord);
    float depth = texture(DiffuseDepthSampler, texCoord).r;
    vec4 view = InverseTransformMatrix * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    view /= view.w;
    vec3 world = CameraPosition + (inverse(ModelViewMat) * vec4(view.xyz, 0.0)).xyz;
    vec3 offset = world - PlayerPosition;
    float dist = length(offset);
    if (depth >= 1.0 || dist > DomainRadius) {
        fragColor = color;
        return;
    }
    float ring = pow(1.0 - fract(dist * ScanFrequency / 4.0 - ScanTime * ScanSpeed), 4.0);
    float angle = atan(offset.z, offset.x) / 6.2831853 + 0.5;
    float sweep = pow(fract(angle - ScanTime * SweepSpeed), 8.0);
    float fade = 1.0 - dist / DomainRadius;
    float strength = clamp((ring + sweep) * fade, 0.0, 1.0) * TintAlpha;
    fragColor = vec4(mix(color.rgb, TintColor, strength), color.a);
}
